package fr.zenbefen.blueeo.services.process.download;

/**
 * Interface de marquage des processus de téléchargement
 */
public interface IDownload {

}
