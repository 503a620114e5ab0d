package fr.zenbefen.blueeo.data.entity.mapper;

import fr.zenbefen.blueeo.data.obj.BytesTools;
import fr.zenbefen.blueeo.domain.eop.Statistic;

import javax.inject.Inject;

/**
 * Reads a statistics record: an 8-byte date at offset 0, then ten 4-byte counters at offsets 8 to
 * 44, 48 bytes in all.
 */
public class StatisticsDataMapper {

    /**
     * Tag
     */
    private static final String TAG = ParametreDataMapper.class.getName();

    @Inject
    public StatisticsDataMapper() {
    }

    /**
     * Transforms a byte array into a {@link Statistic}.
     * Counters missing from a too short array stay at 0.
     *
     * @param rawData A byte array to transform into data object.
     * @return the {@link Statistic} read from the byte array.
     */
    public Statistic transformByteArray(byte[] rawData) {

        Statistic statistic = new Statistic();

        // The test is greater than or equal to 8, so an array of exactly 8 bytes sets the date.
        if (rawData.length >= 8) {
            byte[] buffer = new byte[8];
            BytesTools.copy(rawData, 0, buffer, 0, 8);
            statistic.setDate(BytesTools.toInt64(buffer));
        }
        statistic.setTelecoTotal(parseInt(rawData, 8));
        statistic.setTeleco(parseInt(rawData, 12));
        statistic.setBluetoothTotal(parseInt(rawData, 16));
        statistic.setBluetooth(parseInt(rawData, 20));
        statistic.setBoutonTotal(parseInt(rawData, 24));
        statistic.setBouton(parseInt(rawData, 28));
        statistic.setIosTotal(parseInt(rawData, 32));
        statistic.setIos(parseInt(rawData, 36));
        statistic.setAndroidTotal(parseInt(rawData, 40));
        statistic.setAndroid(parseInt(rawData, 44));

        return statistic;
    }

    /**
     * Returns 0 when fewer than 4 bytes remain at index. For example, a 22-byte array fills
     * counters up to offset 16 and leaves the rest at 0.
     */
    private int parseInt(byte[] rawData, int index) {
        int intValue = 0;
        byte[] buffer;

        if (rawData.length >= index + 4) {
            buffer = new byte[4];
            BytesTools.copy(rawData, index, buffer, 0, 4);
            intValue = BytesTools.toInt32(buffer);
        }

        return intValue;
    }

}
