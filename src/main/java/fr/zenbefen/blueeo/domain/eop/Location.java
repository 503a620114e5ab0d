/*
 * Serializable record of a location's id, name and coordinates, with Lombok-generated accessors.
 */
package fr.zenbefen.blueeo.domain.eop;

import java.io.Serializable;

import lombok.Data;

@Data
public class Location implements Serializable {

    private String locationId;

    private String locationName;

    private Double latitude;

    private Double longitude;
}
