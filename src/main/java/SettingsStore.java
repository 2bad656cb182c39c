import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This class provides the persistence capabilities for the game.
 * It stores the game settings and current state of the game
 * into the record store.
 */
public class SettingsStore {
    private GameMIDlet midlet; //The game which uses the SettingsStore

    /**
     * Class constructor
     * @param midlet The game which uses the SettingsStore
     */
    public SettingsStore(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Load the current game settings from the record store.
     */
    public void loadSettings() {
        try {
            //Open record store MahjongMatching with read and write permission.
            //If it does not exists a new one will be created.
            RecordStore store = RecordStore.openRecordStore("MahjongMatching", true);
            //All sound settings etc saved in one record, at index(recordId) = 1
            //If a non-empty record store already exists
            if (store.getNumRecords() > 0) {
                //Read current game setting at the first record
                //for this only the one record exists so reads the setting from index 1
                ByteArrayInputStream stream =
                    new ByteArrayInputStream(store.getRecord(1));
                DataInputStream inputStream = new DataInputStream(stream);
                //sound setting
                if ((inputStream.readInt()) == 1) {
                    midlet.soundEnabled = true;
                } else {
                    midlet.soundEnabled = false;
                }
                //vibration setting
                if ((inputStream.readInt()) == 1) {
                    midlet.vibrationEnabled = true;
                } else {
                    midlet.vibrationEnabled = false;
                }
                //score and game level
                midlet.score = inputStream.readInt();
                midlet.level = inputStream.readInt();
                //player name
                midlet.playerName = inputStream.readUTF();
                store.closeRecordStore();
            } // Record store is empty, it is first time using the game.
            else {
                System.out.println("Load Default");
                store.closeRecordStore();
                midlet.soundEnabled = true;
                midlet.vibrationEnabled = true;
                midlet.score = 0;
                midlet.level = 0;
                midlet.playerName = " ";
                this.saveSettings();
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Save current game settings and game state.
     */
    public void saveSettings() {
        //Open a byte array output stream to write(save) values to.
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(byteOutStream);
        byte[] recordBuffer;

        try {
            RecordStore.deleteRecordStore("MahjongMatching");
            //Open record store MahjongMatching
            RecordStore store = RecordStore.openRecordStore("MahjongMatching", true);
            //Save sound setting
            if (midlet.soundEnabled) {
                outputStream.writeInt(1);
            } else {
                outputStream.writeInt(0);
            }
            //Save vibration setting
            if (midlet.vibrationEnabled) {
                outputStream.writeInt(1);
            } else {
                outputStream.writeInt(0);
            }
            outputStream.writeInt(midlet.score); //Current score
            outputStream.writeInt(midlet.level); //Current game level/stage
            outputStream.writeUTF(midlet.playerName); //Player name
            recordBuffer = byteOutStream.toByteArray();
            //All settings are saved in one record
            store.addRecord(recordBuffer, 0, recordBuffer.length);
            store.closeRecordStore();
        } catch (IOException ex1) {
            System.out.println("SaveSetting: " + ex1.getMessage());
        } catch (RecordStoreException ex2) {
            System.out.println("SaveSetting: " + ex2.getMessage());
        }
    }
}
