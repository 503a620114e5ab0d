/*
 * Serializable data holder for a location: a numeric id, a string identifier and a display name,
 * with Lombok accessors.
 */
package fr.zenbefen.blueeo.zones;

import java.io.Serializable;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Data
@ToString
public class Location implements Serializable {

    @Setter
    @Getter
    private Long id;
    @Setter
    @Getter
    private String locationId;
    @Setter
    @Getter
    private String locationName;

}
