package fr.zenbefen.blueeo.domain.eop.fat;

import java.io.Serializable;

import lombok.Data;

/**
 * One file of a card's FAT: its identifier bytes, name, size in bytes and content.
 */
@Data
public class EOFile implements Serializable {

    private byte[] identifiant;

    private String name;

    private int size;

    private byte[] data;
}
