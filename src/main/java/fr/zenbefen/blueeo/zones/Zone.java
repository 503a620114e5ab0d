/*
 * Serializable data holder for a zone's name, length, type, location and audio beacons, with
 * Lombok-generated accessors, equals and hashCode.
 */
package fr.zenbefen.blueeo.zones;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Data
@ToString
public class Zone implements Serializable {

    @Setter
    @Getter
    private Long id = 0L;
    @Setter
    @Getter
    private String name;
    @Setter
    @Getter
    private Long length;
    @Setter
    @Getter
    private String type;
    @Setter
    @Getter
    private Location location;
    /**
     * Starts as an empty list, not null, so beacons can be added without first setting a list.
     */
    @Setter
    @Getter
    private List<AudioBeacon> audioBeacons =  new ArrayList<>();
}
