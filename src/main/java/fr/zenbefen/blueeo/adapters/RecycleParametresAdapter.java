/*
 * Shows a card's parameters as a RecyclerView list of section titles and typed rows (choice, free
 * text, numeric range, audio file, on/off) and turns user edits into value events. loadParams
 * filters the full list into the visible list with FicheManager.canSee and drops titles left with
 * no rows; until it runs, the list is empty. Each control is tagged at bind time with its
 * DisplayableParametre, and the shared click and seek-bar listeners read that tag back. Edits go
 * through changeValue, which notifies every ValueChangeListener and reloads the visible list;
 * tapping a row's star asks the listeners for a reset.
 */
package fr.zenbefen.blueeo.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.zenbefen.ConverterService;
import fr.zenbefen.R;
import fr.zenbefen.blueeo.BlueEOApplication;
import fr.zenbefen.blueeo.ProcessTask;
import fr.zenbefen.blueeo.SearchActivity;
import fr.zenbefen.blueeo.converter.Converter;
import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.data.exception.FicheFormatException;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.PojoCarte.Generation;
import fr.zenbefen.blueeo.domain.eop.descriptors.Descriptor;
import fr.zenbefen.blueeo.domain.eop.fat.EOFile;
import fr.zenbefen.blueeo.domain.eop.parametres.AbstractRange;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.AudioFile;
import fr.zenbefen.blueeo.domain.eop.parametres.BitField;
import fr.zenbefen.blueeo.domain.eop.parametres.BoolValue;
import fr.zenbefen.blueeo.domain.eop.parametres.Chaine;
import fr.zenbefen.blueeo.domain.eop.parametres.Choix;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeByte;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeByte;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeShort;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.model.DisplayableParametre;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.Process.ErrorType;
import fr.zenbefen.blueeo.services.process.ProcessFactory;
import fr.zenbefen.blueeo.services.process.ProcessInjector;
import fr.zenbefen.blueeo.services.utils.StringUtils;
import fr.zenbefen.blueeo.services.utils.Util;
import fr.zenbefen.blueeo.services.utils.VersionUtils;
import fr.zenbefen.blueeo.utils.DialogUtils;
import fr.zenbefen.blueeo.utils.PictoUtils;
import fr.zenbefen.blueeo.view.FilePickerDialog;
import fr.zenbefen.blueeo.view.ProgressDialog;
import fr.zenbefen.blueeo.view.ViewFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The holder and listener classes are inner, not static, so they read mVisibleParameters,
 * pojoCarte and activity and call changeValue directly. One click listener and one seek-bar
 * listener serve every row.
 */
public class RecycleParametresAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final String TAG = RecycleParametresAdapter.class.getName();

    /**
     * Header row; its text comes from the parameter key, not from a value.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public TitleViewHolder(@NonNull View view) {
            super(view);
            title =  view.findViewById(R.id.tv_title);
        }
    }

    /**
     * Free-text row. The holder itself is the TextWatcher, registered once in the constructor, so
     * it stays attached through every rebind and also sees the setText done by
     * onBindChaineViewHolder.
     */
    public class ChaineViewHolder extends RecyclerView.ViewHolder
							      implements View.OnClickListener,
							      TextWatcher {
        public ImageView info;
        public TextView label;
        public ImageView etoile;
        public EditText saisie;
        public View view;

        public ChaineViewHolder(@NonNull View view) {
            super(view);
            info = view.findViewById(R.id.iv_info);
            label = view.findViewById(R.id.tv_item);
            etoile = view.findViewById(R.id.iv_etoile);
            saisie = view.findViewById(R.id.et_item);
            this.view = view;

            info.setOnClickListener(this);
            saisie.addTextChangedListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current index in mVisibleParameters, which
            // loadParams may have rebuilt since the row was bound.
            if (view.getId() == R.id.iv_info) {
                onClickInfo(view, getAdapterPosition());
            }
        }

	@Override
	public void afterTextChanged(Editable s) {
            DisplayableParametre param = mVisibleParameters.get(getAdapterPosition());
            if (s.toString().equals(((Chaine) param.getParam()).Value)) return; // the bind's own setText
	    // Every edit that differs from the stored value lights the star and sends the full text
	    // through changeValue, which also reruns loadParams.
	    etoile.setImageResource(R.drawable.etoile_on);
            changeValue(param.getKey(), s.toString(), false);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    /* empty */
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	    /* empty */
	}
    }

    /**
     * Numeric row: a seek bar whose progress is counted from the parameter minimum, plus and minus
     * buttons for one-step moves, and a value label that opens a typed-input dialog.
     */
    public class RangeViewHolder extends RecyclerView.ViewHolder
				 implements View.OnClickListener {
        public ImageView info;
        public final SeekBar bar;
        public LinearLayout back;
        public TextView label;
        public TextView value;
        public ImageButton plus;
        public ImageButton moins;
        public ImageView etoile;
        public View view;

        public RangeViewHolder(@NonNull View view) {
            super(view);
            info = view.findViewById(R.id.iv_info);
            bar = view.findViewById(R.id.sb_item);
            // Background that binding flashes red when it clamps an out-of-range value.
            back = view.findViewById(R.id.ll_background);
            label = view.findViewById(R.id.tv_item);
            value = view.findViewById(R.id.tv_value);
            plus = view.findViewById(R.id.ib_forward);
            moins = view.findViewById(R.id.ib_rewind);
            etoile = view.findViewById(R.id.iv_etoile);
            this.view = view;

            info.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.iv_info) {
                onClickInfo(view, getAdapterPosition());
            }
        }
    }

    /**
     * Audio row. Tapping the label area opens the file picker and the download area fetches the
     * card's file; both read the parameter from the tapped view's tag.
     */
    public class AudioViewHolder extends RecyclerView.ViewHolder
				 implements View.OnClickListener {

        public ImageView info;
        public TextView label;
        public TextView saisie;
        public ImageView etoile;
        public RelativeLayout downloadLayout;
        public ImageView downloadView;
        public RelativeLayout audioLayout;
        public View view;

        public AudioViewHolder(@NonNull View view) {
            super(view);
            info = view.findViewById(R.id.iv_info);
            label = view.findViewById(R.id.tv_item);
            saisie = view.findViewById(R.id.tv_saisie);
            etoile = view.findViewById(R.id.iv_etoile);
            downloadLayout = view.findViewById(R.id.rl_download);
            downloadView = view.findViewById(R.id.iv_download);
            audioLayout = view.findViewById(R.id.rl_audioclick);
            this.view = view;

            info.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.iv_info) {
                onClickInfo(view, getAdapterPosition());
            }
        }
    }

    /**
     * Choice row; tv_saisie shows the current value, and the tap that opens the list is handled by
     * LocalClickListener.
     */
    public class ChoixViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView info;
        public TextView label;
        public TextView saisie;
        public ImageView etoile;
        public View view;

        public ChoixViewHolder(@NonNull View view) {
            super(view);
            info = view.findViewById(R.id.iv_info);
            label = view.findViewById(R.id.tv_item);
            saisie = view.findViewById(R.id.tv_saisie);
            etoile = view.findViewById(R.id.iv_etoile);
            this.view = view;

            info.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.iv_info) {
                onClickInfo(view, getAdapterPosition());
            }
        }
    }

    /**
     * Used by both BoolValue and BitField parameters; LocalClickListener tells them apart by the
     * parameter's class.
     */
    public class BoolViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView info;
        public TextView label;
        public TextView saisie;
        public ImageView etoile;
        public View view;

        public BoolViewHolder(@NonNull View view) {
            super(view);
            info = view.findViewById(R.id.iv_info);
            label = view.findViewById(R.id.tv_item);
            saisie = view.findViewById(R.id.tv_saisie);
            etoile = view.findViewById(R.id.iv_etoile);
            this.view = view;

            info.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.iv_info) {
                onClickInfo(view, getAdapterPosition());
            }
        }
    }


    /**
     * Receives edits keyed by parameter name. From this adapter the value is an Integer for
     * ranges, a String for text and choices, a Boolean for on/off rows and an AudioFile for audio
     * rows. onValueReset comes from a tap on the star.
     */
    public interface ValueChangeListener {
        void onValueChanged(String key, Object value);
        void onValueReset(String key);
    }

    /**
     * Shared by all rows. It dispatches on the clicked view's id and finds the parameter through
     * that view's tag, so every clickable view must be tagged at bind time.
     */
    class LocalClickListener implements View.OnClickListener {

	/**
	 * Opens a numeric input dialog for a range row. The seek bar is looked up two levels above the
	 * value label, so this depends on the row layout built by ViewFactory.
	 */
	private void onClickValue(final View view) {
            final SeekBar bar = ((ViewGroup) view.getParent().getParent()).findViewById(R.id.sb_item);
            
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            
            alert.setTitle(R.string.parametrage_range);
        
		// Set an EditText view to get user input 
            final EditText input = new EditText(activity);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            alert.setView(input);

            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        if (!StringUtils.isNullOrEmpty(value)) {
                            // parseInt throws NumberFormatException for digits beyond int range,
                            // such as 99999999999; the empty check above only covers a blank
                            // field.
                            int cvalue = Integer.parseInt(value);
                            DisplayableParametre displ = (DisplayableParametre) view.getTag();
                            AbstractRange pv1 = (AbstractRange) displ.getParam();
                            // The name sent to listeners comes from the descriptor's class object,
                            // while min and max are read from the row's current value object.
                            AbstractRange parametre = (AbstractRange) ((Descriptor) displ.getSignature()).getClassOf();
                            int min = FicheManager.getMinValue(pv1, pojoCarte.Fiche);
                            int max = (int) FicheManager.getMaxValue(pv1, pojoCarte.Fiche);
                            // The typed value is in displayed units. For volume-8db parameters the
                            // stored value is 8 higher, so typing 2 stores 10. Values outside
                            // min..max are dropped silently, and the dialog closes with no change.
                            if (VersionUtils.isVolume8db(pv1, pojoCarte))
                                cvalue += 8;
                            if (cvalue >= min && cvalue <= max) {
                            // Progress is counted from min: with min 5 and a value of 12, the bar
                            // is set to 7.
                            bar.setProgress(cvalue - min);
                            changeValue(parametre.getNom(), cvalue, true);
                            // validateSurVolume only warns; the new value has already been sent.
                            validateSurVolume(bar);
                        }
                        }
                        return;
                    }
                });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
            
            alert.show();
        }

        @Override
        public void onClick(View view) {
            
            // Dispatches on the view id; each branch returns, so a tap triggers one action at
            // most.
            int id = view.getId();
            if (id == R.id.iv_etoile) {
                // The star resets the parameter through the listeners, then reloads and redraws
                // every row.
                resetParam((DisplayableParametre)view.getTag());
                return;
            }

            if (id == R.id.tv_value) {
                onClickValue(view);
                return;
            }

            if (id == R.id.ib_forward) {
                // Plus and minus share a parent with the bar, one level up, unlike the value
                // label, which sits two levels below the shared parent.
                SeekBar bar = ((ViewGroup)view.getParent()).findViewById(R.id.sb_item);
                        int cur = bar.getProgress();
                        // At the top of the bar the progress stays put, but the value is still
                        // sent again through changeValue.
                        if (cur < bar.getMax()) {
                    bar.setProgress(cur + 1);
                }
                        DisplayableParametre displ = (DisplayableParametre) view.getTag();
                        AbstractRange pv = (AbstractRange) displ.getParam();
                AbstractRange param = (AbstractRange) ((Descriptor)displ.getSignature()).getClassOf();
                int min = FicheManager.getMinValue(pv, pojoCarte.Fiche);
                // Example: min -10 and progress 14 before the tap; progress becomes 15 and 5 is
                // sent.
                int data = bar.getProgress() + min;
                changeValue(param.getNom(),  data, true);
                validateSurVolume(bar);
                return;
            }

            if (id == R.id.ib_rewind) {
                SeekBar bar = ((ViewGroup)view.getParent()).findViewById(R.id.sb_item);
                        int cur = bar.getProgress();
                        // At progress 0 the bar stays put and the minimum is sent again.
                        if (cur > 0) {
                    bar.setProgress(cur -1);
                }
                        DisplayableParametre displ = (DisplayableParametre) view.getTag();
                        AbstractRange pv = (AbstractRange) displ.getParam();
                AbstractRange param = (AbstractRange) ((Descriptor)displ.getSignature()).getClassOf();
                int min = FicheManager.getMinValue(pv, pojoCarte.Fiche);
                int data = bar.getProgress() + min;
                changeValue(param.getNom(),  data, true);
                validateSurVolume(bar);
                return;
            }

            // Audio, on/off and choice rows share these ids; the parameter's class picks the
            // handler, and any other class is ignored.
            if (id == R.id.rl_audioclick || id == R.id.tv_saisie) {
                DisplayableParametre displ = (DisplayableParametre) view.getTag();
                if (displ.getParam() instanceof Audio) {
                    onClickAudio(view);
                    return;
                }
                if (displ.getParam() instanceof BoolValue) {
                    onClickBoolValue(view);
                    return;
                }
                if (displ.getParam() instanceof BitField) {
                    onClickBitField(view);
                    return;
                }
                if (displ.getParam() instanceof Choix) {
                    Choix choix = (Choix) displ.getParam();
                    onClickChoix(view, choix.Choix);
                    return;
                }
                return;
            }

            // The download icon and its surrounding layout both start the same download.
            if (id == R.id.rl_download || id == R.id.iv_download) {
                downloadAudio(view);
                return;
            }
        }

        /**
         * Picks the download path from the card generation: EOPLUS and NAVIGUEOX pass a size of 0,
         * and every other generation takes the EO36 path, which first computes the file size from
         * the Fiche.
         */
        private void downloadAudio(View view) {
            if (pojoCarte.generation == Generation.EOPLUS) {
                downloadFileEOP(view);
                return;
            }

            if (pojoCarte.generation == Generation.NAVIGUEOX) {
                downloadFileHifi(view);
                return;
            }

            downloadFileEO36(view);
        }

        /**
         * If the size can't be computed, either null or a FicheFormatException, the error is
         * logged and no dialog or process is started.
         */
        private void downloadFileEO36(View view) {
            Process p;

            /* Get Displayable */
		DisplayableParametre displ = (DisplayableParametre) view.getTag();
            // Downloaded files go to BlueEO/mp3/import on external storage.
            File folder = new File(Environment.getExternalStorageDirectory() + "/BlueEO/mp3/import");

            /* Create alert */
            ProgressDialog alert = new ProgressDialog();
            Audio param = (Audio) displ.getParam();
            String data = null;
            try {
                data = StringUtils.getFileSize(pojoCarte.Fiche, param.getNom());
                if (data == null) {
                    Log.e(TAG, "Cmpute size error : " + param.getNom());
                    return;
                }
            } catch (FicheFormatException ex) {
                Log.e(TAG, "Cmpute size error : " + param.getNom(), ex);
                return;
            }

                // parseInt expects getFileSize to return a string of decimal digits.
                p = processFactory.getDownloadProcess(utilisateur, pojoCarte,
                                                      ((Audio)displ.getParam()).Value,
                                                      folder, Integer.parseInt(data));

            ProcessTask task = new ProcessTask();
            task.addListener(new ProcessTask.ProcessTaskListener() {
                @Override
                public void onProcessEnd(Process p, boolean succes, ErrorType error) {
                    // The progress dialog closes when the process ends, whether or not it
                    // succeeded; progress updates and prompts are not shown to the user.
                    alert.dismissAllowingStateLoss();
                }

                @Override
                public void onProgressUpdate(int total, int progress, String message) {
                    
                }

                @Override
                public void onPrompt(List<String> prompts, Process p) {
                    
                }
            });

            /* Display the alert */
            alert.show(activity.getSupportFragmentManager(), "PROGRESS");

            /* Execute the process */
            task.execute(p);
        }

        /**
         * Same flow as the EO36 path but with no size lookup; 0 is passed as the size.
         */
        private void downloadFileEOP(View view) {
            Process p;

                /* Get Displayable */
		DisplayableParametre displ = (DisplayableParametre) view.getTag();
            File folder = new File(Environment.getExternalStorageDirectory() + "/BlueEO/mp3/import");

            /* Create alert */
            ProgressDialog alert = new ProgressDialog();

                p = processFactory.getDownloadProcess(utilisateur, pojoCarte,
                                                      ((Audio)displ.getParam()).Value, folder, 0);

            ProcessTask task = new ProcessTask();
            task.addListener(new ProcessTask.ProcessTaskListener() {
                @Override
                public void onProcessEnd(Process p, boolean succes, ErrorType error) {
                        alert.dismissAllowingStateLoss();
                }

                @Override
                public void onProgressUpdate(int total, int progress, String message) {
                    
                }

                @Override
                public void onPrompt(List<String> prompts, Process p) {
                    
                }
            });

            /* Display the alert */
            alert.show(activity.getSupportFragmentManager(), "PROGRESS");

            /* Execute the process */
            task.execute(p);
        }

        /**
         * Same steps as the EOPLUS path; only the branch taken in downloadAudio differs.
         */
        private void downloadFileHifi(View view) {
            Process p;

            /* Get Displayable */
		DisplayableParametre displ = (DisplayableParametre) view.getTag();
            File folder = new File(Environment.getExternalStorageDirectory() + "/BlueEO/mp3/import");

            /* Create alert */
            ProgressDialog alert = new ProgressDialog();

            /* Start hifi Process */
            p = processFactory.getDownloadProcess(utilisateur, pojoCarte,
                                                  ((Audio)displ.getParam()).Value, folder, 0);
            ProcessTask task = new ProcessTask();
            task.addListener(new ProcessTask.ProcessTaskListener() {
                @Override
                public void onProcessEnd(Process p, boolean succes, ErrorType error) {
                    alert.dismissAllowingStateLoss();
                }

                @Override
                public void onProgressUpdate(int total, int progress, String message) {
                    
                }

                @Override
                public void onPrompt(List<String> prompts, Process p) {

                }
            });

            /* Display the alert */
            alert.show(activity.getSupportFragmentManager(), "PROGRESS");

            /* Execute the process */
            task.execute(p);
        }

        /**
         * loadParams notifies only when the visible count changes, so notifyDataSetChanged is
         * called here too, redrawing the reset row's star and value.
         */
        private void resetParam(DisplayableParametre param) {
           for (ValueChangeListener listener : listeners) {
               listener.onValueReset(param.getKey());
           }
            
            loadParams();
            notifyDataSetChanged();
        }
        
        /**
         * Shows choix as a list; choosing an item writes the row's text and star straight into the
         * views, then reports the value.
         */
        private void onClickChoix(final View view, final String[] choix) {
            final DisplayableParametre dparam = (DisplayableParametre) view.getTag();
            final Choix choixParam = (Choix) dparam.getParam();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(R.string.dialog_choix)
                .setItems(choix, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored value is the chosen item cut to the parameter's max length;
                        // shorter items are kept whole. With max
                        // length 3, "Oui, actif" is stored as "Oui".
                        String value = choix[which].substring(0, Math.min(choix[which].length(), choixParam.getMaxLen()));
                        ((TextView)((ViewGroup)view.getParent()).findViewById(R.id.tv_saisie)).setText(value);
                        ((ImageView)((ViewGroup)view.getParent()).findViewById(R.id.iv_etoile)).setImageResource(R.drawable.etoile_on);
                        changeValue(dparam.getKey(), value, true);
                    }
                });    

            // Cancel only closes the dialog; no value is sent.
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * The current state is read once through ParametreDataMapper when the dialog opens, and OK
         * sends its inverse as a Boolean.
         */
        private void onClickBitField(View view) {
            final View v = view;
            ParametreDataMapper dataMapper = new ParametreDataMapper(activity);
            final DisplayableParametre displ = (DisplayableParametre) view.getTag();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final boolean value = (Boolean) dataMapper.getValue(displ.getParam(), displ.getKey());

            // The message offers the opposite action: alert_desctiver when the bit is set,
            // alert_activer when it is clear.
            if (value) {
                builder.setMessage(R.string.alert_desctiver);
            } else {
                builder.setMessage(R.string.alert_activer);
            }

            /* Positive listener */
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {


                public void onClick(DialogInterface dialog, int which) {
                    TextView textView = ((ViewGroup)v.getParent()).findViewById(R.id.tv_saisie);
                    final Boolean nval;

                    /* Invert value */
                    if (value) {
                        textView.setText(R.string.lib_inactivate);
                        nval = false;
                    } else {
                        textView.setText(R.string.lib_activate);
                        nval = true;
                    }
                    
                     ((ImageView)((ViewGroup)v.getParent()).findViewById(R.id.iv_etoile)).setImageResource(R.drawable.etoile_on);

                     // changeValue reloads the visible list; the explicit redraw that follows
                     // refreshes rows even when the visible count did not change.
                     changeValue(displ.getKey(), nval, true);

                     /* Redraw all */
                    notifyDataSetChanged();
                }
            });
            
            /* Listener - Cancel */
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            /* Show */
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Unlike the bit-field case, bvalue.Value is read again when OK is pressed, so the toggle
         * uses the value at that moment.
         */
        private void onClickBoolValue(final View view) {
            final DisplayableParametre dparam = (DisplayableParametre) view.getTag();
            final BoolValue bvalue = (BoolValue) dparam.getParam();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // As for bit fields, the message offers the opposite of the current state.
            if (bvalue.Value) { 
                builder.setMessage(R.string.alert_desctiver);
            } else {
                builder.setMessage(R.string.alert_activer);
            }


            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    TextView textView = ((ViewGroup)view.getParent()).findViewById(R.id.tv_saisie);
                    final Object nval;
                    if (bvalue.Value) {
                        textView.setText(R.string.lib_inactivate);
                        nval = false;
                    } else {
                        textView.setText(R.string.lib_activate);
                        nval = true;
                    }

                    ((ImageView)((ViewGroup)view.getParent()).findViewById(R.id.iv_etoile)).setImageResource(R.drawable.etoile_on);

                    changeValue(dparam.getKey(), nval, true);

                    /* Redraw all */
                    notifyDataSetChanged();
                }
            });
            
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Sets the picker's file filter and empty choice by generation. A null card or EOPLUS gets
         * mp3, trm and wav plus an empty choice; NAVIGUEOX gets mp3 plus an empty choice; any
         * other generation gets mp3 only, with no empty choice.
         */
        private void onClickAudio(final View view) {
            final View v = view;
		Bundle args2 = new Bundle();
		args2.putInt("title", R.string.dialog_audio);
		FilePickerDialog dialog = new FilePickerDialog();
            dialog.setFiltre(".*\\.mp3|.*\\.trm|.*\\.wav");
            if (pojoCarte == null
                || pojoCarte.generation == Generation.EOPLUS
                || pojoCarte.generation == Generation.NAVIGUEOX) {
                dialog.hasVoidItem = true;
            } else {
                dialog.hasVoidItem = false;
                dialog.setFiltre(".*\\.mp3");
            }

            // This second check overrides the first branch for NAVIGUEOX and narrows its filter to
            // mp3.
            if (pojoCarte != null
                && pojoCarte.generation == Generation.NAVIGUEOX) {
                dialog.hasVoidItem = true;
                dialog.setFiltre(".*\\.mp3");
            }

		dialog.setArguments(args2);
		// The picker opens in BlueEO/mp3, with its title taken from the title argument.
		dialog.setFolder("/BlueEO/mp3");
		dialog.setListener(new FilePickerDialog.FilePickedListener() {

                @Override
                public void onFilePicked(File audio) {
                        onAudioFilePicked(v, audio);
                }

                @Override
                public void onCancel() {
                    
                }
            });
		dialog.show(activity.getSupportFragmentManager(), "MP3DIALOG");
        }

        /**
         * A null file clears the slot, using the i18n_void name and size 0. A real file must first
         * match the row's Regex, tested on the name lowercased in the default locale, before it is
         * converted.
         */
        private void onAudioFilePicked(final View v, File audio) {
            DisplayableParametre dparam = (DisplayableParametre) v.getTag();
            // afile is the descriptor's audio object, used here only for its special size limit.
            final Audio afile = (Audio) ((Descriptor)dparam.getSignature()).getClassOf();
            final DisplayableParametre dparamf = dparam;

            if (audio != null) {
                if (dparam.Regex != null) {
                    if (!audio.getName().toLowerCase(Locale.getDefault()).matches(dparam.Regex)) {
                        DialogUtils.showAlert(activity, R.string.err_filename);
                        return;
                    }
                }

                // EOPLUS cards get TRM output; every other generation gets MP3.
                Converter.Type type = Converter.Type.TRM;
                if (pojoCarte.generation != Generation.EOPLUS)
                    type = Converter.Type.MP3;

                ConverterService convTasks = activity.getConverter();
                convTasks.startConverting(new ConverterService.OnFileConverted() {

                        @Override
                        public void onFileCreated(String name) {
                            // The converter passes the path of the created file; its short name
                            // becomes the stored name and its length feeds the free-space count.
                            File tempFile =new File(name);
                            String matPreferentiel =  Util.getShortName(tempFile.getName());
                            AudioFile newAudioFile = new AudioFile(0, matPreferentiel);
                            newAudioFile.setPath(tempFile.getPath());
                            // A positive special size becomes the file's MaxLength; 0 or less
                            // leaves MaxLength as the AudioFile sets it.
                            if (afile.getSpecialSize() > 0) {
                                newAudioFile.MaxLength = afile.getSpecialSize();
                            }
                            long newFileSize = tempFile.length();

                            /* Compute fat and finish */
                            computeFatAndFinalizeAudio(matPreferentiel, dparamf, newFileSize, newAudioFile, v);
                        }
                    }, audio.getPath(), type);
            } else {
                // The name comes from resources, so it follows the device language.
                final String matPreferentiel =  activity.getResources().getString(R.string.i18n_void);
                AudioFile newAudioFile = new AudioFile(0, matPreferentiel);
                if (afile.getSpecialSize() > 0) {
                    newAudioFile.MaxLength = afile.getSpecialSize();
                    newAudioFile.setName(matPreferentiel);
                }
                computeFatAndFinalizeAudio(matPreferentiel, dparamf, 0, newAudioFile, v);
            }
        }

        /**
         * When the card has a FAT, free space loses the new file's size and regains the replaced
         * file's size, taken from its FAT entry or, when there is none, from its local file.
         * Example: LeftSpace 1000, new file 300, old FAT entry 200 gives 900. Then the row is
         * updated and the value sent.
         */
        private void computeFatAndFinalizeAudio(final String matPreferentiel,
                                                final DisplayableParametre dparamf,
                                                final long newFileSize,
                                                final AudioFile newAudioFile,
                                                View v) {

            // The value text view is a sibling of the clicked view.
            TextView saisie = ((ViewGroup)v.getParent()).findViewById(R.id.tv_saisie);
            
            if (pojoCarte.Fat != null) {
                AudioFile oldAudio = ((Audio)dparamf.getParam()).Value;
                EOFile oldDino = pojoCarte.Fat.get(oldAudio.getAudioID());
                pojoCarte.LeftSpace =  pojoCarte.LeftSpace - newFileSize;
                if (oldDino != null) {
                    long size =  oldDino.getSize();
                    pojoCarte.LeftSpace =  pojoCarte.LeftSpace + size ;
                } else {
                    // With no FAT entry and no local path, nothing is added back.
                    if (!StringUtils.isNullOrEmpty(oldAudio.getPath())) {
                        File oldFile = new File(oldAudio.getPath());
                        pojoCarte.LeftSpace =  pojoCarte.LeftSpace + oldFile.length();
                    }
                }

                // Local broadcast with no extras, sent after every free-space change so listeners
                // in the app can redraw the card size.
                Intent iBr = new Intent("cardsizechange-event");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(iBr);
            }

           saisie.setText(matPreferentiel);
            ((ImageView)((ViewGroup)v.getParent()).findViewById(R.id.iv_etoile)).setImageResource(R.drawable.etoile_on);
            changeValue(dparamf.getKey(), newAudioFile, true);
        }
    }

    /**
     * Dragging only updates the label and star; the value is committed once, on release, in
     * onStopTrackingTouch.
     */
    class LocalSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

	/**
	 * fromUser is not checked, so setMax and setProgress during binding can also land here; the
	 * bind sets the star after setProgress, which replaces the etoile_on set at the end of this
	 * method.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    // The value label and the star sit two levels above the seek bar.
	    TextView txtView = ((ViewGroup)seekBar.getParent().getParent()).findViewById(R.id.tv_value);
	    DisplayableParametre displ = (DisplayableParametre) seekBar.getTag();
            AbstractRange pv = (AbstractRange) displ.getParam();
            AbstractRange pvl = (AbstractRange) displ.getParam();
            AbstractRange param = (AbstractRange) ((Descriptor)displ.getSignature()).getClassOf();
            int min = FicheManager.getMinValue(pvl, pojoCarte.Fiche);
            // Display example: min 0 and progress 18 on a volume-8db parameter shows 10 plus the
            // unit; the stored value stays 18.
            int data = progress + min;

            // For infinite ranges the last bar step, seekBar max plus min, stands for the infinite
            // value and shows lbinfini. Example: min 1 and bar max 60; progress 60 gives data 61,
            // which shows the infinite label.
            if (displ.getParam() instanceof InfinitRangeInt
                || displ.getParam() instanceof InfinitRangeByte) {
                if (data == (seekBar.getMax() + min)) {
                    txtView.setText(activity.getResources().getString(R.string.lbinfini));
                } else {
                    String parametre = pv.Unit;
                    if (parametre == null) {
                        parametre = "";
                    }

                    if (VersionUtils.isVolume8db(pv, pojoCarte)) {
                        data -= 8;
                    }
                    txtView.setText(Integer.toString(data) + parametre);
                }
            } else {
                String parametre = pv.Unit;
                if (parametre == null) {
                    parametre = "";
                }
                if (VersionUtils.isVolume8db(pv, pojoCarte)) {
                    data -= 8;
                }
                txtView.setText(Integer.toString(data) + parametre);
            }
            ((ImageView)((ViewGroup)seekBar.getParent().getParent()).findViewById(R.id.iv_etoile)).setImageResource(R.drawable.etoile_on);
        }
	
	/**
	 * Commits progress plus min, the same derivation the plus and minus buttons use; on an
	 * infinite range the top step sends max + 1, following the bar length set at bind time.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	    DisplayableParametre displ = (DisplayableParametre) seekBar.getTag();
            AbstractRange pv1 = (AbstractRange) displ.getParam();
            AbstractRange param = (AbstractRange) ((Descriptor)displ.getSignature()).getClassOf();
            int min = FicheManager.getMinValue(pv1, pojoCarte.Fiche);
        int data = seekBar.getProgress() + min;
        changeValue(param.getNom(),  data, true);
            validateSurVolume(seekBar);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { /* Empty */ }
    }

    /*
    ** Locals field
    */
    private final PojoCarte pojoCarte;
    /**
     * Passed to the FicheManager visibility and update checks, to ViewFactory and to the download
     * processes.
     */
    private final Utilisateur utilisateur;
    /**
     * Created with the adapter and given to every row through ViewFactory.
     */
    private LocalClickListener localClickListener = new LocalClickListener();
    private LocalSeekBarChangeListener seekBarChangeListener = new LocalSeekBarChangeListener();
    /**
     * Notified in list order by changeValue and resetParam; setListeners replaces this list with
     * the given one instead of copying it.
     */
    private List<ValueChangeListener> listeners = new ArrayList<>();

    /*
    ** Params
    */
    private final ArrayList<DisplayableParametre> mParameters;
    /**
     * Rows actually shown, rebuilt by loadParams; every adapter position indexes this list.
     * mParameters holds the full list in display order, with title entries marked by a null
     * signature.
     */
    private final List<DisplayableParametre> mVisibleParameters;

    /*
    ** Different view types
    */
    private final static int TITRE  = 0;
	/**
	 * Returned by getItemViewType and switched on in onCreateViewHolder; TITRE is also the
	 * fallback for an unrecognised parameter class.
	 */
	private final static int CHOIX = 1;
	private final static int CHAINE = 2;
	private final static int RANGE = 3;
	private final static int AUDIO = 4;
	private final static int BOOL = 5;

    /*
    ** Parent
    */
    private final SearchActivity activity;

    /*
    ** Factory
    */
    private final ViewFactory viewFactory;
    /**
     * Taken from the application component and used only to build processFactory, which creates
     * the download processes.
     */
    private final ProcessInjector processInjector;
    private final ProcessFactory processFactory;

    /*
    ** Constructor
    */
    public RecycleParametresAdapter(SearchActivity activity, PojoCarte pojoCarte, ArrayList<DisplayableParametre> mParameters, Utilisateur utilisateur) {
        // The parameter list is kept by reference and the visible list starts empty, so loadParams
        // must run before any row is shown.
        this.activity = activity;
        this.pojoCarte = pojoCarte;
        this.utilisateur = utilisateur;
        this.mVisibleParameters = new ArrayList<>();
        this.mParameters = mParameters;
		// ViewFactory builds each row layout; it also receives the user and the card.
		this.viewFactory = new ViewFactory(this.activity, this.utilisateur, this.pojoCarte);
		this.processInjector = ((BlueEOApplication) BlueEOApplication.getInstance()).getApplicationComponent();
		this.processFactory = new ProcessFactory(this.processInjector);
    }

    /**
     * Returns the live list, so adding to it registers a listener.
     */
    public List<ValueChangeListener> getListeners() {
        return listeners;
    }

    public void setListeners(List<ValueChangeListener> listeners) {
        this.listeners = listeners;
    }
    
    /**
     * Titles are entries with a null signature; other entries stay only when FicheManager.canSee
     * allows them. Example: [T1, a hidden, T2, b visible] keeps [T2, b], because T1 is removed
     * when T2 arrives with a count of 0.
     */
    public void loadParams() {
        /* Store old size */
        int size = mVisibleParameters.size();

        /* Clear list */
        mVisibleParameters.clear();

		DisplayableParametre lastTitle = null;
        /* Visible parameters added since the last title */
        int nb = 0;
        for (DisplayableParametre parametre : mParameters) {
            Log.v(TAG, "add " + parametre.getKey());
            if (parametre.getSignature() == null) {
                /* Hide the previous title when it has no visible parameter */
                if (lastTitle != null && nb == 0) {
                    mVisibleParameters.remove(lastTitle);
                }
                mVisibleParameters.add(parametre);
                lastTitle = parametre;
                nb = 0;
            } else {
                if (FicheManager.canSee(parametre, utilisateur, pojoCarte)) {
                    mVisibleParameters.add(parametre);
                    nb++;
                }
            }
        }

        // Same check for the last section, which no later title closes.
        if (lastTitle != null && nb == 0) {
            mVisibleParameters.remove(lastTitle);
        }

        // Rows that change but keep the same count send no notification; callers such as
        // resetParam redraw the list themselves.
        if (mVisibleParameters.size() != size) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in this order and the first match wins; BoolValue and BitField share BOOL,
        // and an unrecognised class falls back to TITRE.
        DisplayableParametre visibleParameter = mVisibleParameters.get(position);
        if (visibleParameter.getSignature() == null) {
            return TITRE;
        }
        if (visibleParameter.getParam() instanceof Choix) {
            return CHOIX; 
        }
        if (visibleParameter.getParam() instanceof Chaine) {
            return CHAINE;
        }
        if (visibleParameter.getParam() instanceof AbstractRange) {
            return RANGE;
        }
        if (visibleParameter.getParam() instanceof Audio) {
            return AUDIO;
        }
        if (visibleParameter.getParam() instanceof BoolValue) {
            return BOOL;
        }
        if (visibleParameter.getParam() instanceof BitField) {
            return BOOL;
        }
        return TITRE;
    }

    @Override
    public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;

        // Rows with input get the shared click listener; range rows also get the shared seek-bar
        // listener.
        switch (viewType) {

        case TITRE:

            view = viewFactory.getTitle(); 

            return new TitleViewHolder(view);

        case CHOIX:

            view = viewFactory.getChoixView(localClickListener);
            
            return new ChoixViewHolder(view);

        case CHAINE:

            view = viewFactory.getChaineView(localClickListener);

            return new ChaineViewHolder(view);

        case RANGE:

            view = viewFactory.getRangeView(localClickListener, seekBarChangeListener);

            return new RangeViewHolder(view);

        case AUDIO:
        
            view = viewFactory.getAudioView(localClickListener);

            return new AudioViewHolder(view);

        case BOOL:

            view = viewFactory.getBoolView(localClickListener);

            return new BoolViewHolder(view);

        default:
            return null;
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Dispatches on the holder's class, which onCreateViewHolder chose from the view type.
        if (holder instanceof TitleViewHolder) {
            onBindTitleViewHolder((TitleViewHolder)holder, position);
        } else if (holder instanceof ChoixViewHolder) {
            onBindChoixViewHolder((ChoixViewHolder) holder, position);
        } else if (holder instanceof ChaineViewHolder) {
            onBindChaineViewHolder((ChaineViewHolder) holder, position);
        } else if (holder instanceof RangeViewHolder) {
            onBindRangeViewHolder((RangeViewHolder) holder, position);
        } else if (holder instanceof AudioViewHolder) {
            onBindAudioViewHolder((AudioViewHolder) holder, position);
        } else if (holder instanceof BoolViewHolder) {
            onBindBoolViewHolder((BoolViewHolder) holder, position);
        }

    }

    private void onBindBoolViewHolder(BoolViewHolder holder, int position) {
        DisplayableParametre param = mVisibleParameters.get(position);

        // The info icon appears only for a non-empty description, so onClickInfo is reached only
        // for rows with text to show.
        if (param.getDescription() != null
            && param.getDescription().length() > 0) {
            holder.info.setVisibility(View.VISIBLE);
        } else {
            holder.info.setVisibility(View.GONE);
        }

        /* Name */
        holder.label.setText(param.getLibelle());

        /* Display view */
        holder.saisie.setTag(param);
        holder.saisie.setText(param.getValue(activity));

        /* Display etoile */
        holder.etoile.setTag(param);
        // The star is lit when FicheManager reports the parameter changed, and it is tagged so a
        // tap can reset it.
        if (FicheManager.hasChanged(param.getParam(), param.getKey())) {
            holder.etoile.setImageResource(R.drawable.etoile_on);
        } else {
            holder.etoile.setImageResource(R.drawable.etoile_off);
        } 
		// Only the value field follows canUpdate; the star stays enabled.
		if (FicheManager.canUpdate(param, utilisateur, pojoCarte)) {
            holder.saisie.setEnabled(true);
		} else {
            holder.saisie.setEnabled(false);
        }
    }

    /**
     * Tags go on every clickable view, because LocalClickListener reads the parameter from
     * whichever view was tapped.
     */
    private void onBindAudioViewHolder(AudioViewHolder holder, int position) {
        DisplayableParametre param = mVisibleParameters.get(position);

        if (param.getDescription() != null
            && param.getDescription().length() > 0) {
            holder.info.setVisibility(View.VISIBLE);
        } else {
            holder.info.setVisibility(View.GONE);
        }

        /* Name */
        holder.label.setText(param.getLibelle());

        /* Display view */
        holder.saisie.setTag(param);
        holder.saisie.setText(param.getValue(activity));
        holder.audioLayout.setTag(param);
        holder.downloadView.setTag(param);
        holder.downloadLayout.setTag(param);

        // The download controls show only when VersionUtils allows downloading for this card.
        if (VersionUtils.isDownloadEnabled(pojoCarte)) {
            holder.downloadView.setVisibility(View.VISIBLE);
            holder.downloadLayout.setVisibility(View.VISIBLE);
        } else {
            holder.downloadView.setVisibility(View.GONE);
            holder.downloadLayout.setVisibility(View.GONE);
        }

        /* Display etoile */
        holder.etoile.setTag(param);
        if (FicheManager.hasChanged(param.getParam(), param.getKey())) {
            holder.etoile.setImageResource(R.drawable.etoile_on);
        } else {
            holder.etoile.setImageResource(R.drawable.etoile_off);
        } 

        holder.view.setTag(param);
    }

    private void onBindRangeViewHolder(RangeViewHolder holder, int position) {
        DisplayableParametre dparam = mVisibleParameters.get(position);

        // Every control is tagged first, because setMax and setProgress below can call
        // onProgressChanged, which reads the bar's tag.
        holder.bar.setTag(dparam);
        holder.plus.setTag(dparam);
        holder.moins.setTag(dparam);
        holder.value.setTag(dparam);
        holder.etoile.setTag(dparam);

        AbstractRange pv1 = (AbstractRange) dparam.getParam();
         if (dparam.getDescription() != null
             && dparam.getDescription().length() > 0) {
             holder.info.setVisibility(View.VISIBLE);
         } else {
             holder.info.setVisibility(View.GONE);
         }

         holder.label.setText(dparam.getLibelle());
        // The stored value is widened to long and, for unsigned parameters, a negative raw value
        // is read as unsigned: byte -56 becomes 200, short -1 becomes 65535, int -1 becomes
        // 4294967295.
        long data = 0;
        if (pv1 instanceof RangeByte) {
            RangeByte r = (RangeByte) pv1;
            data = r.Value;
            if (!pv1.isSigned()) {
                if (data < 0) {
                    data = data + 256;
                }
            }
        }
        if (pv1 instanceof RangeShort) {
            RangeShort r =  (RangeShort) pv1;
            data = r.Value;
            if (!pv1.isSigned()) {
                if (data < 0) {
                    data = data + 65536;
                }
            }
        }
        if (pv1 instanceof RangeInt) {
            RangeInt r = (RangeInt) pv1;
            data = r.Value;
            if (!pv1.isSigned()) {
                if (data < 0) {
                    data = data + 4294967296L;
                }
            }
        }

            int min = FicheManager.getMinValue(pv1, pojoCarte.Fiche);
        long max = FicheManager.getMaxValue(pv1, pojoCarte.Fiche);
            // A negative max is read as an unsigned byte: -1 becomes 255.
            if (max < 0) {
                max = 256 + max;
            }

        // A value above max is written back into the Fiche as max, and the row flashes red.
        // Example: stored 250 with max 200 writes 200 and shows 200.
        if (data > max) {
            FicheManager.setValue(dparam.getParam(), dparam.getKey(), max);
            PictoUtils.setFlashing(Color.RED, holder.back);
		data = max;
        }

        // An infinite range holding its infinitValue shows lbinfini instead of a number.
        if ((pv1 instanceof InfinitRangeByte && ((InfinitRangeByte)pv1).infinitValue == ((InfinitRangeByte)pv1).Value)
            || (pv1 instanceof InfinitRangeInt && ((InfinitRangeInt)pv1).infinitValue == ((InfinitRangeInt)pv1).Value)) {
            holder.value.setText(activity.getResources().getString(R.string.lbinfini));
        } else {
            String parametre = pv1.Unit;
            if (pv1.Unit == null) {
                parametre = "";
            }
            // Volume-8db values are shown 8 lower than stored: stored 10 shows 2.
            if (VersionUtils.isVolume8db(pv1, pojoCarte))
                holder.value.setText(Long.toString(data - 8) + parametre);
            else
                holder.value.setText(Long.toString(data) + parametre);
        }

        // Infinite ranges get one extra bar step above max for the infinite value. Example: min 1
        // and max 60 give bar max 60; progress is 60 when infinite, otherwise data minus 1.
        if ((pv1 instanceof InfinitRangeByte) || (pv1 instanceof InfinitRangeInt)) {
            holder.bar.setMax((int)(max - min + 1));
            if ((pv1 instanceof InfinitRangeByte && ((InfinitRangeByte)pv1).infinitValue == ((InfinitRangeByte)pv1).Value)) {
                holder.bar.setProgress((int)(max - min + 1));
            } else if (pv1 instanceof InfinitRangeInt && ((InfinitRangeInt)pv1).infinitValue == ((InfinitRangeInt)pv1).Value) {
                holder.bar.setProgress((int)(max - min + 1));
            } else
                holder.bar.setProgress((int)data - min);
        } else {
            // Example: min -10, max 10 and data 3 give bar max 20 and progress 13.
            holder.bar.setMax((int)(max - min));
            holder.bar.setProgress((int)data - min);
        }

        /* Display last editor */
        if (FicheManager.hasChanged(dparam.getParam(), dparam.getKey())) {
            holder.etoile.setImageResource(R.drawable.etoile_on);
        } else {
            holder.etoile.setImageResource(R.drawable.etoile_off);
        }
        
		// The bar, both buttons and the value label follow canUpdate together; the star is not
		// included.
		if (FicheManager.canUpdate(dparam, utilisateur, pojoCarte)) {
            holder.bar.setEnabled(true);
            holder.plus.setEnabled(true);
            holder.moins.setEnabled(true);
            holder.value.setEnabled(true);
		} else {
            holder.bar.setEnabled(false);
            holder.plus.setEnabled(false);
            holder.moins.setEnabled(false);
            holder.value.setEnabled(false);
        }

        holder.view.setTag(dparam);
    }

    private void onBindChaineViewHolder(ChaineViewHolder holder, int position) {
        DisplayableParametre param = mVisibleParameters.get(position);
        Chaine pchaine = (Chaine) param.getParam();
        if (param.getDescription() != null
            && param.getDescription().length() > 0) {
            holder.info.setVisibility(View.VISIBLE);
        } else {
            holder.info.setVisibility(View.GONE);
        }

        holder.label.setText(param.getLibelle());
        
        /* Set value max length */
        int maxlen = pchaine.getMaxLen();
        // The length filter is set before setText, so a stored value longer than maxlen is shown
        // cut to maxlen.
        InputFilter[] filerArr; 
        filerArr = new InputFilter[1]; 
        filerArr[0] = new InputFilter.LengthFilter(maxlen); 
        holder.saisie.setFilters(filerArr);

        /* Display view */
        holder.saisie.setTag(param);
        // This setText reaches the row's TextWatcher; afterTextChanged skips it when the text
        // equals the stored value.
        holder.saisie.setText(pchaine.Value);

        /* Display last editor */
        holder.etoile.setTag(param);
		if (FicheManager.hasChanged(param.getParam(), param.getKey())) {
            holder.etoile.setImageResource(R.drawable.etoile_on);
        } else {
            holder.etoile.setImageResource(R.drawable.etoile_off);
        } 
		// For text rows both the star's and the text field's enabled state follow canUpdate.
		if (!FicheManager.canUpdate(param, utilisateur, pojoCarte)) {
			holder.etoile.setEnabled(false);
			holder.saisie.setEnabled(false);
		} else {
			holder.etoile.setEnabled(true);
			holder.saisie.setEnabled(true);
        }

        /* Save tag */
        holder.view.setTag(param);
    }

    private void onBindChoixViewHolder(ChoixViewHolder holder, int position) {
        DisplayableParametre param = mVisibleParameters.get(position);
		 if (param.getDescription() != null
				 && param.getDescription().length() > 0) {
             holder.info.setVisibility(View.VISIBLE);
         } else {
             holder.info.setVisibility(View.GONE);
         }

		 holder.label.setText(param.getLibelle());

		 /* Display view */
        holder.saisie.setTag(param);
		 // Choice and on/off rows show the text from getValue instead of a raw field, unlike text
		 // rows.
		 holder.saisie.setText(param.getValue(activity));
		 
		 /* Display etoile */
        holder.etoile.setTag(param);
		if (FicheManager.hasChanged(param.getParam(), param.getKey())) {
            holder.etoile.setImageResource(R.drawable.etoile_on);
        } else {
            holder.etoile.setImageResource(R.drawable.etoile_off);
        } 

		if (FicheManager.canUpdate(param, utilisateur, pojoCarte)) {
            holder.saisie.setEnabled(true);
		} else {
            holder.saisie.setEnabled(false);
        }

        holder.view.setTag(param);
    }

    private void onBindTitleViewHolder(TitleViewHolder holder, int position) {
        DisplayableParametre param = mVisibleParameters.get(position);

        // Title text is looked up from the key through getLibelleI18n.
        holder.title.setText(DisplayableParametre.getLibelleI18n(param.getKey()));
    }

    @Override
    public int getItemCount() {
        // Counts visible rows only, so it is 0 until loadParams has run.
        return mVisibleParameters.size();
    }

    /**
     * Handle value change of parameter on carte
     **/
    public void changeValue(String param, Object value,  boolean update) {
        // Listeners run in list order, then loadParams rechecks visibility, which may add or
        // remove rows after the edit.
        for (ValueChangeListener listener : listeners) {
            listener.onValueChanged(param, value);
        }
        loadParams();
    }

    /**
     * Applies only to parameters whose descriptor name contains survolume in any case. When
     * progress plus min is not 0, it shows a confirmation with OK only and leaves the sent value
     * as it is. Example: min 0 and progress 3 warns; progress 0 does not.
     */
    private void validateSurVolume(SeekBar bar) {
		DisplayableParametre displ = (DisplayableParametre) bar.getTag();
        AbstractRange param = (AbstractRange) ((Descriptor)displ.getSignature()).getClassOf();
        if (param.getNom().toLowerCase(Locale.getDefault()).contains("survolume")) {
            int mini = FicheManager.getMinValue(param, pojoCarte.Fiche);
            if (bar.getProgress() + mini != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.alert_confirmation_survolume).setPositiveButton(R.string.btn_ok,
                                                                              new DialogInterface.OnClickListener() {
                                                                                  public void onClick(DialogInterface dialog, int which) {
                                                                                  }
                                                                              });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    private void onClickInfo(View view, int adapterPosition) {
        // The position comes from the holder at click time and indexes mVisibleParameters.
        DisplayableParametre param = mVisibleParameters.get(adapterPosition);
        String text = param.getDescription();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(text).setPositiveButton(R.string.btn_ok, (dialog, which) -> {});
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
