package fr.zenbefen.blueeo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import fr.zenbefen.blueeo.access.Access;
import fr.zenbefen.blueeo.access.AccessListener;
import fr.zenbefen.blueeo.data.entity.mapper.StatisticsDataMapper;
import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.Statistic;
import fr.zenbefen.blueeo.services.process.ProcessEventListener;
import fr.zenbefen.blueeo.services.process.Terminal;
import fr.zenbefen.blueeo.services.process.logs.Log;
import fr.zenbefen.blueeo.services.process.logs.eo36.LogsProcess;
import fr.zenbefen.blueeo.services.process.logs.eo36.LogsState;
import fr.zenbefen.blueeo.services.process.state.State;

/** The rules the maintenance jobs rest on: log entries of each family, statistics, the terminal's echo. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceRulesTest {

    @Test
    public void sixByteEntriesShowTheUptimeAndHideWhatAnEoPlusModuleDoesNotReport() {
        Log reset = new Log((byte) 1, 90061001);
        reset.setDetail((byte) 2);
        assertEquals("1J1:1:1.1 -  Reset : Reset software ", reset.getString());
        assertTrue(reset.isDisplayAllowed());
        Log late = new Log((byte) 5, -1); // uptime past 2^31 ms
        assertEquals(4294967295L, late.getErrorDelay());
        Log semaphore = new Log((byte) 1, 0);
        semaphore.setDetail((byte) 5);
        assertFalse(semaphore.isDisplayAllowed());
        Log relay = new Log((byte) 4, 0);
        assertFalse(relay.isDisplayAllowed());
        relay.setGeneration(PojoCarte.Generation.NAVIGUEOX);
        assertTrue(relay.isDisplayAllowed());
    }

    @Test
    public void nineByteEntriesCarryTheirDate() {
        byte[] entry = {30, 15, 10, 3, 5, 3, 21, 2, 1};
        Log log = new Log(entry[7], Log.getTimestamp(entry));
        log.setDetail(entry[8]);
        log.setGeneration(PojoCarte.Generation.NAVIGUEOX);
        assertEquals("05/03/21 10:15:30 Bluetooth : Défaut disparu ", log.getString());
    }

    @Test
    public void textLogsAreListedByLineWithoutTheLastOne() throws Exception {
        PojoCarte card = new PojoCarte("00:0E:EA:00:00:28", "-60", "20003042", PojoCarte.Generation.EO36V3, "28");
        card.Fiche = new Fiche(0);
        // the phone knows the module's Bluetooth class (PIN and profile) once it has seen it
        org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(card.Id))
                .setBluetoothClass(org.robolectric.util.ReflectionHelpers.callConstructor(android.bluetooth.BluetoothClass.class,
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, (3042 << 8) | 0x28)));
        LogsProcess logs = new LogsProcess(null, null, card);
        ((State) logs.getProcessState()).set(LogsState.DEMANDE_LOGS, 100);
        // the file is read whole: its lines, then the padding of its fixed size
        byte[] text = "12/03 defaut lampe\n13/03 sec\u0000teur\n\u0000\u0000\u0000".getBytes(StandardCharsets.ISO_8859_1);
        logs.OnDataReceived(text, text.length);
        assertArrayEquals(new CharSequence[]{"12/03 defaut lampe", "13/03 sec teur"}, logs.getLogsArray());
    }

    @Test
    public void statisticsAreADateThenTenCounters() {
        ByteBuffer raw = ByteBuffer.allocate(48).putLong(1700000000000L);
        for (int i = 1; i <= 10; i++) {
            raw.putInt(i);
        }
        Statistic s = new StatisticsDataMapper().transformByteArray(raw.array());
        assertEquals(1700000000000L, s.getDate());
        assertEquals(1, s.getTelecoTotal());
        assertEquals(2, s.getTeleco());
        assertEquals(4, s.getBluetooth());
        assertEquals(6, s.getBouton());
        assertEquals(8, s.getIos());
        assertEquals(9, s.getAndroidTotal());
        assertEquals(10, s.getAndroid());
        // a short record leaves the counters it lacks at 0
        Statistic shortOne = new StatisticsDataMapper().transformByteArray(java.util.Arrays.copyOf(raw.array(), 22));
        assertEquals(3, shortOne.getBluetoothTotal());
        assertEquals(0, shortOne.getBluetooth());
    }

    /** A link that answers each command with {@code answer} in reads of the given sizes, into one reused buffer. */
    private static Access link(String answer, int[] chunks, List<AccessListener> listeners) {
        byte[] buffer = new byte[1024];
        return (Access) Proxy.newProxyInstance(Access.class.getClassLoader(), new Class<?>[]{Access.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "addAccessListener":
                    listeners.add((AccessListener) args[0]);
                    break;
                case "connect":
                    listeners.forEach(AccessListener::onConnected);
                    break;
                case "sendCommand":
                    byte[] a = answer.getBytes(StandardCharsets.US_ASCII);
                    for (int at = 0, c = 0; at < a.length; at += chunks[c++]) {
                        int n = Math.min(chunks[c], a.length - at);
                        System.arraycopy(a, at, buffer, 0, n);
                        for (AccessListener l : new ArrayList<>(listeners)) {
                            l.OnDataReceived(buffer, n);
                        }
                    }
                    break;
                default:
                    break;
            }
            return method.getReturnType() == boolean.class ? false : null;
        });
    }

    private static boolean echoed(String command, String answer, int... chunk) {
        AtomicBoolean succeeded = new AtomicBoolean();
        Terminal terminal = new Terminal(command, link(answer, chunk, new ArrayList<>()), RuntimeEnvironment.getApplication());
        terminal.addProcessEventListener((ProcessEventListener) Proxy.newProxyInstance(ProcessEventListener.class.getClassLoader(),
                new Class<?>[]{ProcessEventListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onSucceed")) {
                        succeeded.set(true);
                    }
                    return null;
                }));
        terminal.start();
        return succeeded.get();
    }

    @Test
    public void theTerminalEndsOnItsEchoEvenSplitAcrossReads() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PARAM_USE_TIMER", false).commit();
        assertTrue(echoed("LOG_CLEAR_ALL", "LOG_CLEAR_ALL", 64));
        assertTrue(echoed("LOG_CLEAR_ALL", "LOG_CLEAR_ALL", 9, 2, 2));
        assertFalse(echoed("RESET", "ERROR", 64));
    }
}
