/*
 * Pairs a language with its label as one localized name; Lombok generates constructors and
 * accessors.
 */
package fr.zenbefen.blueeo.domain.eop;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MyMovEOName implements Serializable{

    private String langue;
    private String libelle;

}
