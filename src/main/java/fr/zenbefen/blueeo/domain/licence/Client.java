/*
 * Plain holder of a licence client's name, company and postal address.
 */
package fr.zenbefen.blueeo.domain.licence;

public class Client {
    public String Adresse;

    public String CodePostal;

    public String Nom;

    public String Prenom;

    public String Societe;

    public String Ville;

}
