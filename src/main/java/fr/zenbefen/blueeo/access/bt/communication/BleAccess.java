/*
 * Drives a BLE link to the selected card through RxAndroidBle. connect() looks the device up by
 * the card's Id, watches its connection state to broadcast CONNECTED/DISCONNECTED intents,
 * connects, negotiates the MTU and then subscribes to indications on the upload characteristic.
 * Frames go out on the download characteristic. Incoming indications, locally built
 * acknowledgements and errors all reach the registered AccessListeners. Each running subscription
 * is held in an Optional so Disconnect and Dispose can release it. sendCommand needs an
 * established connection first, since it reports ConnectionFailedException while no
 * RxBleConnection is held.
 */
package fr.zenbefen.blueeo.access.bt.communication;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.common.base.Optional;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;

import fr.zenbefen.blueeo.access.AccessListener;
import fr.zenbefen.blueeo.access.exception.ConnectionFailedException;
import fr.zenbefen.blueeo.access.exception.ExceptionMapper;
import fr.zenbefen.blueeo.access.exception.NotSupportedException;
import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.FP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.access.protocoles.exception.EMPFormatException;
import fr.zenbefen.blueeo.access.protocoles.exception.FPFormatException;
import fr.zenbefen.blueeo.access.protocoles.exception.ProtocolException;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.disposables.Disposable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BleAccess extends AbstractAccess {

    private static final String TAG = BleAccess.class.getCanonicalName();

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_EXCHANGE_SERVICE = UUID.fromString("56773E20-ED45-4305-B501-DEC81946D510");
    private static final UUID UUID_DOWNLOAD_CHARACTERISTIC = UUID.fromString("56773E20-ED45-4305-B501-DEC81946D511");
    private static final UUID UUID_UPLOAD_CHARACTERISTIC = UUID.fromString("56773E20-ED45-4305-B501-DEC81946D512");

    public static final String ACTION_GATT_CONNECTED = "CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "DISCONNECTED";

    private PojoCarte mCard;
    /**
     * Last frame given to sendCommand; retrySentCommand resends it and tryBuildAck parses it to
     * build the acknowledgement.
     */
    private byte[] mCommande = null;
    /**
     * Retries made for the current frame; it is reset only when sendCommand receives a different
     * array.
     */
    private int mRetry = 0;
    private List<AccessListener> mAccessListeners = new ArrayList<>();

    /**
     * An absent Optional means that subscription is not active; a present one is disposed by
     * disposeAndRemoveOptional.
     */
    private Optional<Disposable> rxConnexionDisposable = Optional.absent();
    private Optional<Disposable> rxConnexionChangeDisposable = Optional.absent();
    private Optional<Disposable> rxReaderDisposable = Optional.absent();
    private Optional<Disposable> rxWriterDisposable = Optional.absent();
    /**
     * Set by observeResponseOnGatt and cleared by Disconnect; sendCommand checks whether it is
     * present.
     */
    private Optional<RxBleConnection> rxBleGatt = Optional.absent();

    public BleAccess(Context context, List<String> options){
        super(context, options);
    }

    @Override
    public void addAccessListener(AccessListener listener) {
        mAccessListeners.add(listener);
    }

    @Override
    public void removeAccessListener(AccessListener listener) {
        mAccessListeners.remove(listener);
    }

    @Override
    public void sendCommand(byte[] commande) {
        // Reference comparison: retrySentCommand passes the same array, so the counter keeps
        // growing, while a new array resets it to 0 even if its bytes are equal.
        if (commande != mCommande) {
            mRetry = 0;
        }
        this.mCommande = commande;

        if (!rxBleGatt.isPresent()) {
            notifyListenersWithError(new ConnectionFailedException());
            return;
        }

        Log.v(TAG, "write on Characteristic " + BondingTools.bytesToHex(mCommande));
        // Any earlier writer subscription is replaced here without being disposed.
        rxWriterDisposable = Optional.of(
          rxBleGatt.get()
          .writeCharacteristic(UUID_DOWNLOAD_CHARACTERISTIC, commande)
          .subscribe(this::onCharacteristicsWritten, this::notifyListenersWithError)
        );
    }

    private void onCharacteristicsWritten(byte[] bytes) {
        rxWriterDisposable = Optional.absent();
        Log.v(TAG, "write on Characteristic OK");
        // An acknowledgement is built only when a frame was stored and the write returned bytes.
        if (mCommande != null && bytes.length > 0) {
            sendAckToListeners();
        }
    }

    /**
     * The ACK frame goes to listeners through OnDataReceived, as if it had come from the device;
     * nothing is written back to the device here.
     */
    private void sendAckToListeners() {
        try{
            Optional<byte[]> ack = tryBuildAck();
            if(ack.isPresent()) {
                notifyListenersWithData(ack.get());
            }
        } catch (ProtocolException | UnsupportedEncodingException e) {
            Log.w(TAG, "Error Handled Ack ", e);
            notifyListenersWithError(e);
        }
    }

    private Optional<byte[]> tryBuildAck() throws ProtocolException, UnsupportedEncodingException{
        PPP P = PPP.parse(mCommande);
        byte[] sousTrame = P.getSousTrame();
        // Protocol 1 selects EMP sub-frames; any other value is parsed as a single FP.
        return P.getProtocole() == 1 ? buildEmpAck(P, sousTrame) : buildFpAck(P, sousTrame);
    }

    /**
     * Each EMP that is not already ACK or NACK has its code switched to ACK in place, and the new
     * PPP wraps the whole list. For example, [REQ, ACK] gives one update and the frame carries
     * [ACK, ACK]. If every entry was already ACK/NACK, the result is absent.
     */
    private Optional<byte[]> buildEmpAck(PPP P, byte[] sousTrame) throws EMPFormatException {
        List<EMP> empEmis = EMP.parse(sousTrame);
        List<EMP> empUpdate = new ArrayList<>();
        for (EMP emp : empEmis) {
            if (!(emp.getEmpCode() == EMP.Code.ACK || emp.getEmpCode() == EMP.Code.NACK)) {
                emp.setEmpCode(EMP.Code.ACK);
                empUpdate.add(emp);
            }
        }
        Optional<byte[]> ack = Optional.absent();
        if (empUpdate.size() > 0) {
            // The buffer has the sent frame's length, and PPP.getBytes fills it.
            ack = Optional.of(new byte[mCommande.length]);
            new PPP(P.getAdresse(), P.getSecurite(), empEmis).getBytes(ack.get());
        }
        return ack;
    }

    private Optional<byte[]> buildFpAck(PPP P, byte[] sousTrame) throws EMPFormatException, FPFormatException {
        Optional<byte[]> ack = Optional.absent();
        FP fpEmis = FP.parse(sousTrame);
        // A frame that is itself an ACK or NACK gets no acknowledgement.
        if (!(fpEmis.getCode() == FP.Code.ACK || fpEmis.getCode() == FP.Code.NACK)) {
            ack = Optional.of(new byte[mCommande.length]);
            fpEmis.setCode(FP.Code.ACK);
            new PPP(P.getAdresse(), P.getSecurite(), fpEmis).getBytes(ack.get());
        }
        return ack;
    }

    @Override
    public void retrySentCommand() {
        // Counter values 0 to 4 allow a resend, so a frame is resent at most five times, after
        // which calls do nothing. A frame must have been sent before, since mCommande.length is
        // read.
        if (mRetry < 5) {
            String command = getLastCommandAsHex();
            Log.v(TAG, "retry trame envoyée (" + mCommande.length + ") : " + command);
            this.sendCommand(mCommande);
            mRetry++;
        }
    }

    @Override
    public String getLastCommandAsHex() {
        // Returns an empty string when nothing was sent or the frame is empty.
        return (mCommande != null && mCommande.length > 0) ? BondingTools.bytesToHex(mCommande) : "";
    }

    @Override
    public void selectCart(PojoCarte carte) {
        this.mCard = carte;
    }

    @Override
    public PojoCarte getCard() {
        return mCard;
    }

    @Override
    public void setAudioBeaconMode(boolean enable) {

    }

    @Override
    public synchronized void connect() {
        // selectCart must have been called first, because mCard.Id is read here.
        RxBleDevice bleDevice = rxBleClient.getBleDevice(mCard.Id);
        // The state observer is subscribed before connecting, so it sees the transitions of this
        // attempt.
        observeConnectionStateOn(bleDevice);
        estiablishConnectionWith(bleDevice);
    }

    private void observeConnectionStateOn(RxBleDevice bleDevice) {
        disposeAndRemoveOptional(rxConnexionChangeDisposable);
        rxConnexionChangeDisposable = Optional.of(
          bleDevice
          .observeConnectionStateChanges()
          .subscribe(this::broadcastConnectionState, e -> {
              Log.w(TAG, "Error Handled on State change ", e);
              notifyListenersWithError(new ConnectionFailedException());
          })
        );
    }

    @SuppressWarnings("deprecation")
    private void broadcastConnectionState(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
        switch (rxBleConnectionState) {
            case CONNECTED:
                mContext.sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                break;
            case DISCONNECTED:
                // On disconnect the connection subscription reference is dropped without calling
                // dispose.
                rxConnexionDisposable = Optional.absent();
                mContext.sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
                break;
            case CONNECTING:
                Log.v(TAG, "Connecting");
                break;
            case DISCONNECTING:
                Log.v(TAG, "DisConnecting");
                break;
        }
    }

    private void estiablishConnectionWith(RxBleDevice bleDevice) {
        // establishConnection(false) asks RxAndroidBle for a direct connection rather than
        // auto-connect.
        rxConnexionDisposable = Optional.of(bleDevice
          .establishConnection(false)
          .compose(mtuNegotiationObservableTransformer)
          .subscribe(this::observeResponseOnGatt, this::notifyListenersWithError)
        );
    }

    @SuppressLint("NewApi")
    private ObservableTransformer<RxBleConnection, RxBleConnection> mtuNegotiationObservableTransformer =
      rxBleConnectionObservable -> {
          // On API level 21 or lower the chain errors with NotSupportedException, which the
          // subscriber in estiablishConnectionWith hands to the listeners.
          if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
              return Observable.error(new NotSupportedException());
          }

          return rxBleConnectionObservable
            .doOnSubscribe(disposable -> Log.i(TAG, "MTU negotiation is supported"))
            .flatMap(rxBleConnection -> {
                Log.i(TAG, "current MTU " + rxBleConnection.getMtu());
                // Requests an MTU of 243 with a 2 second timeout. A failure or timeout errors the
                // whole chain, so listeners get an error and no connection is stored. On success
                // the same connection is emitted again.
                return rxBleConnection
                  .requestMtu(243)
                  .timeout(2, TimeUnit.SECONDS)
                  .doOnSubscribe(disposable -> Log.i(TAG, "Negotiating MTU started"))
                  .doOnError(throwable -> Log.i(TAG, "Negotiating MTU Failed"))
                  .doOnSuccess(mtu -> Log.i(TAG, "Negotiated MTU: " + mtu))
                  .ignoreElement()
                  .andThen(Observable.just(rxBleConnection));
            });
      };

    private void observeResponseOnGatt(RxBleConnection rxBleGatt) {
        Log.i(TAG, "Connection success");
        this.rxBleGatt = Optional.of(rxBleGatt);
        // setupIndication emits an inner Observable once indications are enabled. doOnNext reports
        // the connection at that point, and flatMap forwards each indication payload to the
        // listeners.
        rxReaderDisposable = Optional.of(this.rxBleGatt.get()
          .setupIndication(UUID_UPLOAD_CHARACTERISTIC)
          .doOnNext(notificationObservable -> notifyListenersWithConnected())
          .flatMap(notificationObservable -> notificationObservable)
          .subscribe(this::notifyListenersWithData, this::notifyListenersWithError)
        );
    }

    @Override
    public void Dispose() {
        // Disconnect runs first; the state-change subscription is released last.
        super.Dispose();
        Disconnect();
        rxConnexionChangeDisposable = disposeAndRemoveOptional(rxConnexionChangeDisposable);
    }

    @Override
    public void Disconnect() {
        Log.i(TAG, "Dispose BLE Device");
        // Reader and writer are released before the connection. Clearing rxBleGatt makes later
        // sendCommand calls report ConnectionFailedException.
        rxReaderDisposable = disposeAndRemoveOptional(rxReaderDisposable);
        rxWriterDisposable = disposeAndRemoveOptional(rxWriterDisposable);
        rxConnexionDisposable = disposeAndRemoveOptional(rxConnexionDisposable);
        rxBleGatt = Optional.absent();
    }

    /**
     * Always returns absent, so callers write x = disposeAndRemoveOptional(x). A
     * BleDisconnectedException thrown while disposing is only logged.
     */
    private Optional<Disposable> disposeAndRemoveOptional(Optional<Disposable> disposable) {
        if (disposable.isPresent()) {
            try {
                disposable.get().dispose();
            } catch (BleDisconnectedException e) {
                Log.w(TAG, "périphérique déjà déconnecté ? ", e);
            }
        }
        return Optional.absent();
    }

    @Override
    public boolean isConnected() {
        BluetoothManager manager =
          (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // True when any device has a GATT connection, not only the selected card; false if the
        // BluetoothManager service is unavailable.
        return manager != null && !manager.getConnectedDevices(BluetoothProfile.GATT).isEmpty();
    }

    private void notifyListenersWithConnected() {
        for(AccessListener accessListener : mAccessListeners)
            accessListener.onConnected();
    }

    private void notifyListenersWithData(byte[] bytes) {
        Log.v(TAG, "Data Received " + BondingTools.bytesToHex(bytes));
        for(AccessListener accessListener : mAccessListeners)
            accessListener.OnDataReceived(bytes, bytes.length);
    }

    private void notifyListenersWithError(Throwable throwable) {
        Log.w(TAG, "Error handled", throwable);
        // The error is mapped once, and every listener receives the same mapped instance.
        Throwable exception = ExceptionMapper.mapToFunctionalException(throwable);
        for(AccessListener accessListener : mAccessListeners)
            accessListener.onCommunicationError(exception);
    }
}
