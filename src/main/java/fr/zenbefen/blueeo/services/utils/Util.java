package fr.zenbefen.blueeo.services.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import fr.zenbefen.blueeo.access.bt.communication.BondingTools;
import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.services.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Utilitaires communs
 */
public class Util {

    /**
     * Format de date
     */
    public static final String DATE_STRING = "yyyy-MM-dd-HH_mm_ss";
    /**
     * Identifant de la notification
     */
    private static int ID_NOTIFICATION = 99;

    /**
     * Récupération de l'extension du fichier passé en paramètre
     *
     * @param elem Chemin du fichier
     * @return Extension du fichier
     */
    public static String getExtension(String elem) {
        // A name without any dot has an empty extension.
        String extension = "";

        // Récupère l'extension
        if (elem.lastIndexOf(".") > -1) {
            // The extension keeps its dot and starts at the last one, so "a.b.mp3" gives ".mp3".
            extension = elem.substring(elem.lastIndexOf("."), elem.length());
        }

        return extension;
    }

    /**
     * Liste récursive des fichiers commençant par le nom passé en paramètre et finissant par son extension dans le dossier spécifié
     * Si le nom + l'extension correspondent exactement à un fichier, ce dernier fichier est le seul retourné
     * @param path Répertoire
     * @param name Nom du fichier à rechercher
     * @param ext Extension du fichier à rechercher
     * @return Liste des fichiers répondant à la commande
     */
    public static List<File> listFiles(Context ctx, String name, String path, String ext) {
        File directory = new File(path);
        List<File> files = new ArrayList<>();
        List<File> buf;

        File[] elems = directory.listFiles();

        if (elems == null) {
            return files;
        }

        // Parcourt les fichiers du dossier
        for (File elem : elems) {
            // Subdirectories are searched before their results are merged, so the result is flat,
            // with no directory entries.
            if (elem.isDirectory()) {
                // Fait un appel récursif de la fonction dans le dossier fils
                buf = listFiles(ctx, name, elem.getPath(), ext);

                // S'il n'y a qu'un seul fichier trouvé dans le dossier fils
                if (buf.size() <= 1 && buf.size() != 0) {
                    // Vérifie si ce fichier est nommé exactement comme le fichier recherché
                    if (StringUtils.compareIgnoreCaseAndAccents(name + ext, buf.get(0).getName())) {
                        // Retourne le fichier trouvé
                        files.clear();
                        // A subdirectory that yielded exactly one file, named exactly like the
                        // search, takes precedence over the whole result. This carries an exact
                        // match found deeper up through every level of recursion.
                        files.add(buf.get(0));

                        return files;

                    } else {
                        // Ajoute tous les fichiers à la liste
                        files.addAll(buf);
                    }

                } else {
                    // Ajoute tous les fichiers à la liste
                    files.addAll(buf);
                }

            } else {
                // Récupère le nom du fichier
                String nameFile = elem.getName().length() >= ext.length() ? Util.getShortName(elem.getName(), ext) : "";
                // nameFile is cut by ext.length() characters whatever the file really ends with.
                // It is only meaningful for files ending with ext, which the endsWith test below
                // enforces.
                String tmpName = StringUtils.stripAccents(name);

                // Tronque le nom de recherche s'il est supérieur à 5
                if (tmpName.length() > 5) {
                    // Only the first five characters of the accent-free name are used as a prefix.
                    // For example "Bibliothèque" becomes "Bibli", so any file whose short name
                    // starts with "bibli" in any case can match.
                    tmpName = tmpName.substring(0, 5);
                }

                // Si le nom + l'extension correspondent exactement à un fichier nommé exactement comme la recherche
                // c'est ce dernier fichier qui est retourné uniquement
                if (StringUtils.compareIgnoreCaseAndAccents(name + ext, elem.getName())) {
                    // Retourne le fichier trouvé
                    files.clear();
                    // An exact name plus extension match, ignoring case and accents, drops every
                    // candidate collected so far. It returns at once, so later entries are never
                    // inspected. Which exact match wins depends on the order File.listFiles()
                    // gives, and that order is not guaranteed.
                    files.add(elem);

                    return files;

                } else {
                    // Vérifie si le nom commence par le nom passé en paramètre et s'il possède l'extension
                    if (
                            nameFile.toLowerCase(Locale.getDefault()).startsWith(tmpName.toLowerCase(Locale.getDefault())) &&
                            elem.getName().toLowerCase(Locale.getDefault()).endsWith((ext.toLowerCase(Locale.getDefault())))
                       ) {
                        // Ajout du fichier dans la liste
                        files.add(elem);
                    }
                }
            }
        }

        return files;
    }

    /**
     * Récupère le nom du fichier sans l'extension
     *
     * @param path Nom du fichier avec son extension
     * @return Nom du fichier sans extension
     */
    public static String getShortName(String path) {
        // The suffix is removed by length only, so "Piste.MP3" gives "Piste". The result also has
        // its accents stripped.
        return getShortName(path, getExtension(path));
    }

    /**
     * Récupère le nom du fichier sans l'extension
     * Bien fournir une extension en minuscule
     *
     * @param path Nom du fichier avec son extension
     * @param ext  Extension du fichier
     * @return Nom du fichier sans extension
     */
    public static String getShortName(String path, String ext) {
        // Supprime les accents
        return StringUtils.stripAccents(path.substring(0, path.length() - ext.length()));
    }

    /**
     * Envoie le fichier csv des statistiques par mail et le supprime
     *
     * @param pCtx Contexte
     */
    public static void sendCsvFile(final Context pCtx) {
        // Envoi en asynchrone
        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {

            // The task runs on the shared thread pool rather than the serial executor, so it can
            // overlap other AsyncTasks.
            @Override
            protected Void doInBackground(Void... params) {
                // Récupération du fichier d'export
                File fichier = pCtx.getFileStreamPath("modules.csv");

                // Si le fichier existe
                if (fichier.exists()) {
                    // A sending failure is only logged; the file then waits for the next send.
                    try {
                        new MailSender("stats@mail.example", "PASSWORD_PLACEHOLDER").sendMail(pCtx.getResources().getString(R.string.csvmail_subject), pCtx.getResources().getString(R.string.csvmail_body), "stats@mail.example", "stats@mail.example",
                                fichier);

                        // Crée une notification
                        buildNotification(pCtx);
                        // Supprime le fichier
                        fichier.delete();
                    } catch (Exception e) {
                        Log.e("SendMail", e.getMessage(), e);
                    }
                }

                return null;
            }
        };

        // Lancement de la tâche
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Construit une notification
     *
     * @param pCtx Contexte
     */
    private static void buildNotification(Context pCtx) {
        // Récupère l'icône
        Bitmap icon = BitmapFactory.decodeResource(pCtx.getResources(), R.drawable.ic_launcher2);

        // Création d'un builder pour la construction de la notification
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(pCtx)
                        .setSmallIcon(R.drawable.ic_launcher2)
                        .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                        .setAutoCancel(true);

        // Texte qui apparaît dans la barre des notifications
        builder.setContentText(pCtx.getResources().getString(R.string.notif_csv));

        // Construit la notification
        Notification lNotification = builder.build();
        // Défini la sonnerie par défaut
        lNotification.defaults |= Notification.DEFAULT_SOUND;
        // Défini le clignotement par défaut
        lNotification.defaults |= Notification.DEFAULT_LIGHTS;
        // Défini le vibreur par défaut
        lNotification.defaults |= Notification.DEFAULT_VIBRATE;

        // Récupère le service de l'envoi des notifications
        NotificationManager notificationManager = (NotificationManager) pCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Supprime la notification précédente si elle existe
        notificationManager.cancel(ID_NOTIFICATION);
        // Envoie la notification
        notificationManager.notify(ID_NOTIFICATION, lNotification);
    }

    /**
     * Créé un text html pour une TextView selon l'OS
     *
     * @param html Texte au format html
     * @return Le texte modifié au format html
     */
    public static Spanned getSpannedText(String html) {
        Spanned result;

        // The flag-based overload exists only from API 24. Older systems use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Compact mode with these separators puts one line break between blocks instead of a
            // blank line.
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV |
                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST |
                    Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH);

        } else {
            result = Html.fromHtml(html);
        }

        return result;
    }

    /**
     * Indique si la carte est dite "fake" selon ses caractéristiques
     *
     * @param pCarte Carte
     * @return true si la carte est "fake"
     */
    public static boolean isFakeCard(@NonNull PojoCarte pCarte) {
        // An Id of 2 to 4 characters inclusive, together with an allowed profile, marks a fake
        // card. "12" and "1234" qualify, "12345" does not. Id must not be null.
        return (pCarte.Id.length() <= 4 && pCarte.Id.length() >= 2 && BondingTools.ALLOWED_PROFILES.contains(pCarte.Profil));
    }

    /**
     * Récupère la carte à partir de l'Audiobeacon
     * @param pAudiobeacon Audiobeacon
     * @return Carte
     */
    public static PojoCarte getCarte(AudioBeacon pAudiobeacon) {
        // getDefaultAdapter() returns null on devices without Bluetooth. getRemoteDevice() throws
        // IllegalArgumentException if the MAC is not a valid uppercase address.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pAudiobeacon.getMac());
        String pin = BondingTools.getPin(device);
        PojoCarte.Generation generation = BondingTools.getGenerqtion(device);
        String profile = BondingTools.getProfile(device);

        return new PojoCarte(device.getAddress(), "0", pin, generation, profile);
    }
}
