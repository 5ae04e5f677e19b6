package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import host.AppHost;
import model.DataTypes;
import net.mellalio.GateMessage;
import net.mellalio.MessageEncoder;
import net.mellalio.Setting;

/**
 * DataHelper kapselt den Zugriff auf die SQLite-Datenbank.
 */
public class DataHelper
{
    private final String LOG_TAG = "w4s:DataHelper ";
    // true, solange eine Instanz die DB geöffnet hat
    public static boolean initialized = false;

    public AppHost appHost;

    private SQLiteDatabase database;

    private int replyPriority = 2; // Prio für Rückmeldungen ($FRRET/$FRERR), die sonst niedrige Prio (3) hätten

    /**
     * Konstruktor, öffnet die Datenbank
     **/
    public DataHelper(AppHost appHost) {
        
        this.appHost = appHost;

        getDatabase();
        initialized = true;

        Log.d(LOG_TAG, LOG_TAG + " onCreate finished cunstroctor ended: " + this.toString());

    }

    /**
     * Gibt einen darstellbaren Zeitstempel mit aktueller Zeit zurück
     */
    private String currentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * schreibt boolschen Wert in shared settings
     */
    public void setBoolSetting(String pKey, boolean pValue) {
        setSetting(pKey, pValue ? "1" : "", 4);
    }

    /**
     * schreibt float-Wert in shared settings
     */
    public void setFloatSetting(String pKey, float pValue) {
        setSetting(pKey, pValue + "", 2);
    }

    /**
     * schreibt int-Wert in shared settings
     */
    public void setIntSetting(String pKey, int pValue) {
        setSetting(pKey, pValue + "", 0);
    }

    /**
     * schreibt long-Wert in shared settings
     */
    public void setLongSetting(String pKey, long pValue) {
        setSetting(pKey, pValue + "", 1);
    }

    /**
     * schreibt einen Wert als String mit seinem Datentyp in die shared_settings
     */
    public void setSetting(String pKey, String pValue, int iDataType) {

        try {

            Cursor c = getDatabase().query("shared_settings", new String[] { "data_type" }, "_id = ?", new String[] { pKey }, null, null, null);
            ContentValues cv = new ContentValues();
            cv.put("value", pValue);
            cv.put("data_type", iDataType);
            cv.put("last_change", new Date().getTime());

            if (c.moveToFirst()) {
                c.close();
                getDatabase().update("shared_settings", cv, "_id = ?", new String[] { pKey });
            } else {
                c.close();
                cv.put("_id", pKey);
                getDatabase().insert("shared_settings", null, cv);
            }
        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " ex on setSetting: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }

    }

    /**
     * Schreibt Infos in die Tabelle shared_settings_info (INSERT OR REPLACE)
     */
    public void setSettingInfo(String sKey, String sHumanDescription, int iOriginPlugin, int iDefaultDataType, String sDefaultValue) {

        try {
            getDatabase().execSQL(
                    "INSERT OR REPLACE INTO shared_settings_info VALUES(?,?,?,?,?);",
                    new Object[] { sKey, sHumanDescription, iOriginPlugin, iDefaultDataType, sDefaultValue });
            Log.d(LOG_TAG, LOG_TAG + " setSettingInfo: id=" + sKey);
        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " ex on setSettingInfo: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }
    }

    /**
     * schreibt String-Wert in shared settings
     */
    public void setStringSetting(String pKey, String pValue) {
        setSetting(pKey, pValue, 3);
    }

    /**
     * aktualisiert das Feld read einer empfangenen Nachricht (z.B. 'true' oder 'timed')
     * 
     * @param pRecId
     * @param pNewValue_readOrTimed
     */
    public void updateMsg(int pRecId, String pNewValue_readOrTimed) {

        try {
            getDatabase().execSQL("UPDATE msg_in SET read = ? WHERE _id = '" + pRecId + "'", new Object[] { pNewValue_readOrTimed });
        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " error on updateMsg: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }
    }

    /**
     * löscht die gesamte Chat-Historie aus der DB
     * 
     * @return Anzahl gelöschter Einträge
     */
    public int clearAllChats() {
        int deleted = 0;
        try {
            deleted = getDatabase().delete("msg_in", "", null);
            deleted += getDatabase().delete("msg_out", "", null);
        } catch (Throwable e) {
            Log.e(LOG_TAG, LOG_TAG + " error on clearAllChats: " + e.getMessage());
        }
        return deleted;
    }

    /**
     * schließt die DB.
     */
    public void close() {
        try {
            if (database != null) {
                database.close();
            }
        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " error on db.close (maybe already closed?) :" + th.getClass().getSimpleName());
            th.printStackTrace();
        }

        DataHelper.initialized = false;
        Log.d(LOG_TAG, LOG_TAG + " onDestroy finished DB.closed: " + this.toString());
    }

    /**
     * löscht alle Einträge in einer Tabelle
     * 
     * @param pSzTableName
     * @return Anzahl gelöschter Einträge, -1 bei Fehler
     */
    public int deleteFromTable(String pSzTableName) {
        int deleted = -1;
        try {
            deleted = getDatabase().delete(pSzTableName, null, null);
        } catch (Throwable e) {
            Log.e(LOG_TAG, LOG_TAG + " ex on delete: " + e.getClass().getSimpleName());
            e.printStackTrace();
        }
        return deleted;
    }

    /**
     * löscht Eintrag mit der ID pId aus der Tabelle to_send
     * 
     * @param pId
     * @return Anzahl gelöschter Einträge
     */
    public int deleteFromSendById(int pId) {
        int deleted = 0;
        try {

            deleted = getDatabase().delete("to_send", "_id = '" + pId + "'", null);

        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " ex on deleteFromSendById: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }
        return deleted;
    }

    /**
     * löscht eine Nachricht mit einer bestimmten _id aus pTableNameMessagesA
     * 
     * @param pId
     * @param pTableNameMessagesA
     */
    public void deleteMsgById(int pId, String pTableNameMessagesA) {

        try {
            getDatabase().delete(pTableNameMessagesA, "_id =" + pId, null);
        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " error on deleteMsgID for " + pTableNameMessagesA + ": " + th.getClass().getSimpleName());
            th.printStackTrace();
        }
    }

    /**
     * gibt eine Liste der sichtbaren Settings zurück, im Debug-Modus alle gesetzten Settings
     */
    public List<Setting> getAllVisibleSettings() {

        List<Setting> visibleSettings = new ArrayList<Setting>();

        if (!getBoolSetting("pna_debug", false)) {

            Log.d(LOG_TAG, LOG_TAG + " pna_debug = false, nur visible settings anzeigen..");

            try {
                // nimm alle Settings aus shared_settings_info
                Cursor c = getDatabase().query("shared_settings_info", new String[] { "_id", "modifier", "origin_plugin" }, null,
                        null, null, null, "origin_plugin ASC");
                int modifier = 0;
                String id = "";

                if (c.moveToFirst()) {

                    do {
                        modifier = c.getInt(1);
                        id = c.getString(0);

                        Log.d(LOG_TAG, LOG_TAG + " getAllVisibleSettings: id=" + id + " modifier=" + modifier );
                        if ((modifier & 1) <= 0) {
                            if ((modifier & 1024) <= 0) {
                                Log.d(LOG_TAG, LOG_TAG + " getAllVisibleSettings: filter out setting " + id + " as modifier=" + modifier);
                                continue;
                            }
                        }

                        int iOriginPlugin = c.getInt(2);

                        Cursor c2 = getDatabase().query("shared_settings", new String[] { "value", "data_type" }, "_id = ?", new String[] { id }, null, null,
                                null);
                        String value = "";
                        int iDataType = -1;
                        boolean bFound = false;
                        if (c2.moveToFirst()) {
                            value = c2.getString(0);
                            iDataType = c2.getInt(1);
                            bFound = true;
                        }
                        c2.close();

                        if (!bFound || iDataType < 0) {
                            continue;
                        } else {
                            if (iDataType != 4 && iDataType != 2
                                    && iDataType != 0 && iDataType != 1 && iDataType != 3) {
                                Log.e(LOG_TAG, LOG_TAG + " getAllVisibleSettings: illegal iDataType=" + iDataType + " for Setting " + id);
                                continue;
                            }
                        }

                        // Setting anlegen, wenn (modifier & 1) oder (modifier & 1024) gesetzt ist
                        Setting aSetting = new Setting(iDataType);
                        aSetting.modifier = modifier;
                        aSetting.originPlugin = iOriginPlugin;
                        aSetting.key = id;
                        aSetting.value = value;
                        visibleSettings.add(aSetting);
                        Log.d(LOG_TAG, LOG_TAG + " getAllVisibleSettings: adding setting " + aSetting.key + " = " + value);

                    } while (c.moveToNext());

                } else {
                    Log.d(LOG_TAG, LOG_TAG + " KEINE settings_info gefunden");
                }
                c.close();
            } catch (Throwable th) {
                Log.e(LOG_TAG, LOG_TAG + " ex on getAllVisibleSettings 1: " + th.getClass().getSimpleName());
                th.printStackTrace();

            }

        } else { // ### DEBUG ####
            try {
               
                Cursor c = getDatabase().query("shared_settings", new String[] { "_id", "value", "data_type" }, null, null,
                        null, null, null);
                String id = "";
                String value = "";
                int iDataType = -1;

                if (c.moveToFirst()) {
                    do {
                        id = c.getString(0);
                        value = c.getString(1);
                        if (value == null || value.length() <= 0) {
                            continue;
                        } else {

                            iDataType = c.getInt(2);
                            Setting aSetting = new Setting(iDataType);

                            aSetting.value = value;
                            aSetting.key = id;
                            aSetting.description = "debug!";
                            aSetting.displayName = id + "(debug)";
                            visibleSettings.add(aSetting);
                        }

                    } while (c.moveToNext());
                }

                c.close();

            } catch (Throwable th) {
                Log.e(LOG_TAG, LOG_TAG + " ex on getAllVisibleSettings 2: " + th.getClass().getSimpleName());
                th.printStackTrace();

            }

        }
        return visibleSettings;
    }

    /**
     * liest einen boolschen Wert aus den shared settings, sonst pDefault
     */
    public boolean getBoolSetting(String pKey, boolean pDefault) {
        String value = "";
        int iDataType = -1;
        boolean bFound = false;
        try {
            Cursor c = getDatabase().query("shared_settings", new String[] { "value", "data_type" }, "_id = ?", new String[] { pKey }, null,
                    null, null);
            if (c.moveToFirst()) {
                value = c.getString(0);
                iDataType = c.getInt(1);

                if (iDataType == 4) {
                    bFound = true;
                } else {
                    bFound = false;
                }

            }

            if (!c.isClosed()) {
                c.close();
            }

        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " ex on getBoolSetting: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }

        if (bFound) {
            return value.length() <= 0 ? false : true;
        } else {
            return pDefault;
        }
    }

    /**
     * liest einen float-Wert aus den shared settings, sonst iDefault
     */
    public float getFloatSetting(String szKey, float iDefault) {
        String value = null;
        int iDataType = -1;
        boolean bFound = false;
        try {
            Cursor c = getDatabase().query("shared_settings", new String[] { "value", "data_type" }, "_id = ?", new String[] { szKey }, null,
                    null, null);
            if (c.moveToFirst()) {
                value = c.getString(0);
                iDataType = c.getInt(1);

                if (iDataType == 2) {
                    bFound = true;
                } else {
                    bFound = false;
                }
            }

            if (!c.isClosed()) {
                c.close();
            }

        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " ex on getLongSetting: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }

        if (bFound) {
            try {
                return Float.parseFloat(value);
            } catch (Throwable th) {
                Log.e(LOG_TAG, LOG_TAG + " shared_setting data error. Value  '" + value + "' could not be cast to float");
                return iDefault;
            }
        } else {
            if (iDataType >= 0) {// nur eine Fehlerausgabe, wenn iDataType tatsächlich gefüllt wurde
                Log.e(LOG_TAG, LOG_TAG + " can't use getFloatSetting for '" + szKey + "' . That is of data_type " + DataTypes.describe(iDataType));
            }
            return iDefault;
        }
    }
    
    /**
     * liest einen int-Wert aus den shared settings, sonst iDefault
     */
    public int getIntSetting(String szKey, int iDefault) {
        String value = null;
        int iDataType = -1;
        boolean bFound = false;
        try {
            Cursor c = getDatabase().query("shared_settings", new String[] { "value", "data_type" }, "_id = ?", new String[] { szKey }, null,
                    null, null);
            if (c.moveToFirst()) {
                value = c.getString(0);
                iDataType = c.getInt(1);

                if (iDataType == 0) {
                    bFound = true;
                } else {
                    bFound = false;
                }
            }

            if (!c.isClosed()) {
                c.close();
            }

        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " ex on getIntSetting: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }

        if (bFound) {
            try {
                return Integer.parseInt(value);
            } catch (Throwable th) {
                Log.e(LOG_TAG, LOG_TAG + " shared_setting data error. Value  '" + value + "' could not be cast to int");
                return iDefault;
            }
        } else {
            if (iDataType >= 0) {// nur eine Fehlerausgabe, wenn iDataType tatsächlich gefüllt wurde
                Log.e(LOG_TAG, LOG_TAG + " can't use getIntSetting for '" + szKey + "' . That is of data_type " + DataTypes.describe(iDataType));
            }
            return iDefault;
        }

    }

    /**
     * liest einen long-Wert aus den shared settings, sonst iDefault
     */
    public long getLongSetting(String szKey, long iDefault) {
        String value = null;
        int iDataType = -1;
        boolean bFound = false;
        try {
            Cursor c = getDatabase().query("shared_settings", new String[] { "value", "data_type" }, "_id = ?", new String[] { szKey }, null,
                    null, null);
            if (c.moveToFirst()) {
                value = c.getString(0);
                iDataType = c.getInt(1);

                if (iDataType == 1) {
                    bFound = true;
                } else {
                    bFound = false;
                }
            }

            if (!c.isClosed()) {
                c.close();
            }

        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " ex on getLongSetting: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }

        if (bFound) {
            try {
                return Long.parseLong(value);
            } catch (Throwable th) {
                Log.e(LOG_TAG, LOG_TAG + " shared_setting data error. Value  '" + value + "' could not be cast to long");
                return iDefault;
            }
        } else {
            if (iDataType >= 0) {// nur eine Fehlerausgabe, wenn iDataType tatsächlich gefüllt wurde
                Log.e(LOG_TAG, LOG_TAG + " can't use getLongSetting for '" + szKey + "' . That is of data_type " + DataTypes.describe(iDataType));
            }
            return iDefault;
        }

    }

    /**
     * Hilfsfunktion, gibt einen String-Wert zurück
     * 
     * @param pKey
     * @param pDefault
     * @return gespeicherter Wert oder pDefault
     */
    public String getStringSetting(String pKey, String pDefault) {
        String res = pDefault;

        try {
            Cursor c = getDatabase().query("shared_settings", new String[] { "value" }, "_id = ?", new String[] { pKey }, null, null, null);
            if (c.moveToFirst()) {
                res = c.getString(0);
            }
            if (!c.isClosed()) {
                c.close();
            }

        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " ex on getStringSetting: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }

        return res;
    }

    /**
     * erzeugt eine kanonische Nachricht aus dem obersten Eintrag in to_send
     * 
     * @return Nachricht oder null, wenn to_send leer ist
     */
    public GateMessage getToSend() {

        GateMessage ret = null;
        try {
            Cursor c = getDatabase().query("to_send", new String[] { "value", "_id", "prio", "trys_to_alert", "created" }, null, null, null,
                    null, "prio ASC, datetime(\"created\") ASC LIMIT 1");
            if (c.moveToFirst()) {

                ret = new GateMessage();

                ret.text = c.getString(0);
                ret.id = c.getInt(1);
                ret.priority = c.getInt(2);
                if (ret.priority != 1) {
                    ret.priority = 3;
                }
                ret.useAlert = c.getInt(3) == 676 ? true : false;
                try {
                    ret.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(c.getString(4));
                } catch (Throwable th2) {
                    Log.e(LOG_TAG, LOG_TAG + " getToSend: error parsing created to Date: " + c.getString(4));
                    ret.date = new Date();
                }

            } else {
                Log.d(LOG_TAG, LOG_TAG + " send table empty, nothing to send");
            }
            if (!c.isClosed()) {
                c.close();
            }

        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " error on getToSend: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }

        return ret;
    }

    /**
     * Rueckgabe von IDs der Nachrichten in to_send, deren value auf das LIKE-Muster pSzContains passt
     * 
     * @param pSzContains
     * @return IDs als Schlüssel
     */
    public Map<Integer,Boolean> getToSendByContains(String pSzContains) {        
        Map<Integer,Boolean> results = new HashMap<Integer,Boolean>();

        Cursor c = null;
        try {
            c = getDatabase().query("to_send", new String[] { "_id" }, "value LIKE ?", new String[] { pSzContains }, null, null, null);
            if (c.moveToFirst()) {
                do {
                    results.put(c.getInt(0), Boolean.TRUE);
                } while (c.moveToNext());
            }
            if (!c.isClosed()) {
                c.close();
            }
        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " error on getToSendByContains: " + th.getClass().getSimpleName());
            th.printStackTrace();

            if (c != null && !c.isClosed()) {
                c.close();
            }

        }

        return results;
    }

    

    /**
     * stellt sicher, dass database beschreibbar und offen ist, öffnet die DB ggf. neu
     * 
     * @return offene Datenbank
     */
    public SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            database = (new LifaDbHelper(this.appHost.getContext())).getWritableDatabase();
        }
        return database;
    }

    /**
     * fügt eine empfangene Nachricht in msg_in ein, sofern zu chatId noch keine gespeichert ist
     * 
     * @param pMsgText
     * @param pPos
     * @param pLongTime
     * @param pReadOrTimed
     * @param chatId
     */
    public void insertMsgIn(String pMsgText, String pPos, long pLongTime, String pReadOrTimed, int chatId) {

        String vorhanden = this.getMsgInBySender(chatId);
        if ( vorhanden != null && vorhanden.length() > 0 ) {
            if ( vorhanden.startsWith(pMsgText + ":;") ) {
                Log.d(LOG_TAG, LOG_TAG + " insertMsgIn: msg is already saved in DB. Nothing is done.");
            } else {
                Log.w(LOG_TAG, LOG_TAG + " insertMsgIn: (gate)chat_id "+ chatId+" but chat_text is different! NOT UPDATEING ANYTHING! Keep those fuckeing IDs consitent on the mf server!!");
            }
            return;
        }
        

        ContentValues content = new ContentValues();
        content.put("msg", pMsgText);
        content.put("pos", pPos);
        content.put("timeInMilli", pLongTime);
        content.put("read", pReadOrTimed);
        content.put("sender_id", chatId);

        try {
            getDatabase().insertWithOnConflict("msg_in", null, content, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " error on insertMsgIn: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }
    }

    /**
     * fügt eine gesendete Nachricht in msg_out ein
     * 
     * @param pTableNameGeneral
     *            nur für die Fehlerausgabe
     * @param pSenderId
     * @param pMsgText
     * @param pPos
     * @param pTime
     */
    public void insertMsgOut(String pTableNameGeneral, int pSenderId, String pMsgText, String pPos, long pTime) {

        ContentValues content = new ContentValues();
        content.put("msg", pMsgText);
        content.put("pos", pPos);
        content.put("timeInMilli", pTime);
        content.put("sender_id", pSenderId);

        try {
            getDatabase().insertWithOnConflict("msg_out", null, content, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " error on insertMsgOut for " + pTableNameGeneral + ": " + th.getClass().getSimpleName());
            th.printStackTrace();
        }
    }

    /**
     * fügt eine zu sendende Nachricht in to_send ein
     * 
     * @param pText
     * @param pPrio
     * @param pUseAlert
     */
    public void insertToSend(String pText, int pPrio, boolean pUseAlert) {

        if (pText == null || pText.trim().length() == 0) {
            throw new IllegalArgumentException("insertToSend: msg must not be empty!");
        }

        String szGateMessage = pText;

        if (pPrio != 3 && pPrio != 1) {
            pPrio = 3;
        }

        if (!szGateMessage.startsWith("$")) {
            szGateMessage = MessageEncoder.frameCommand(szGateMessage);
        }

        int iTrysToAlert = 0;
        int iNoAnswer = 0;

        if (szGateMessage.startsWith("$FRRET") || szGateMessage.startsWith("$FRERR")) {
            iNoAnswer = 1;
            if (pPrio == 3) {
                // Rückmeldungen erhalten eine höhere Prio, sofern Prio nicht bereits auf 1 gesetzt wurde
                pPrio = replyPriority;
            }
        }
        if (pUseAlert) {
            iTrysToAlert = 676;
        }

        ContentValues content = new ContentValues();
        content.put("value", szGateMessage);
        content.put("sender_id", 0);
        content.put("prio", pPrio); // 1 = hoch, 3 = niedrig
        content.put("send_flag", 1);
        content.put("flag_no_answer", iNoAnswer);
        content.put("trys_to_alert", iTrysToAlert);
        content.put("created", currentTimestamp());
        content.put("destination", "");

        try {
            getDatabase().insertWithOnConflict("to_send", null, content, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " ex on insertPlugName: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }

    }

    /**
     * Löscht die in der DB gespeicherten Phrasen und speichert die aus sPredefined (durch '~' getrennt)
     * 
     * @return Anzahl gelöschter Phrasen, -1 bei Fehler
     */
    public int resetPredefined(boolean bSettingsOnly, String sPredefined) {

        int deleted = -1;
        try {
            deleted = getDatabase().delete("predef", null, null);
        } catch (Throwable th2) {
            Log.e(LOG_TAG, LOG_TAG + " ex on restPrDef del: " + th2.getClass().getSimpleName());
            th2.printStackTrace();
        }

        Log.d(LOG_TAG, LOG_TAG + "predef deleted");

        for (String s : sPredefined.split("~")) {
            ContentValues content = new ContentValues();
            content.put("value", s.trim());
            Log.d(LOG_TAG, LOG_TAG + "INSERT INTO predef(value) values ('" + s.trim() + "')");

            try {
                getDatabase().insert("predef", null, content);
            } catch (Throwable th2) {
                Log.e(LOG_TAG, LOG_TAG + " ex on restPrDef insert: " + th2.getClass().getSimpleName());
                th2.printStackTrace();
            }

        }

        return deleted;
    }

    /**
     * auflisten empfangener Nachrichten für die Anzeige in der msg_history
     * 
     * @param pMsgType
     *            'single' für die Nachricht mit _id pChatId, sonst die neuesten 500 nicht abgelaufenen
     * @return abwechselnd _id und "timeInMilli::msg::read"
     */
    public List selectAll(String pMsgType, int pChatId) {
        List<String> msg = new ArrayList<String>();

        try {
            Cursor c;
            if (pMsgType != null && pMsgType.equals("single"))                 
            {
                    c = getDatabase().query("msg_in", new String[] { "_id", "msg", "timeInMilli", "read" }, "_id = " + pChatId, null, null, null, "", "");
            } else {
                c = getDatabase().query("msg_in", new String[] { "_id", "msg", "timeInMilli", "read" }, "read != 'timed'", null, null, null, "_id desc", "500");
            }

            if (c.moveToFirst())
            {
            	 do {
                    // Inhalt: _id -- msg -- timeInMilli -- read
                    msg.add(c.getString(0));
                    msg.add(c.getString(2) + "::" + c.getString(1) + "::" + c.getString(3));
                } while (c.moveToNext());
            }

            if (!c.isClosed()) {
                c.close();
            }
        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " error on selectAll for " + pMsgType + ": " + th.getClass().getSimpleName());
            th.printStackTrace();
        }

        return msg;
    }

    /**
     * auflisten aller gesendeten Nachrichten für die Anzeige in der msg_history
     * 
     * @return abwechselnd _id und "timeInMilli::msg"
     */
    public List selectAllOut() {

        List<String> msg = new ArrayList<String>();

        try {
            Cursor c = getDatabase().query("msg_out", new String[] { "_id", "msg", "timeInMilli" }, null, null, null, null, "_id desc");

            if (c.moveToFirst()) {
                do {
                    msg.add(c.getString(0));
                    msg.add(c.getString(2) + "::" + c.getString(1));
                } while (c.moveToNext());
            }

            if (!c.isClosed()) {
                c.close();
            }
        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " error on selectAllOut: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }

        return msg;
    }

    /**
     * Gibt eine Liste aller vordefinierten Nachrichten aus der DB zurück
     */
    public List selectAllPredefined() {
        Log.d(LOG_TAG, LOG_TAG + " selectAllPredefined caled");

        List<String> lPredefined = new ArrayList<String>();

        try {
            Cursor c = getDatabase().query("predef", new String[] { "value" }, null, null, null, null, "_id");

            if (c.moveToFirst()) {

                do {
                    lPredefined.add(c.getString(0));
                    Log.d(LOG_TAG, LOG_TAG + " Predefined = " + c.getString(0));
                } while (c.moveToNext());
            }

            if (!c.isClosed()) {
                c.close();
            }
        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " error on selectAllPredefined: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }

        return lPredefined;
    }

    /**
     * liefert eine bestimmte Nachricht aus msg_in zurück
     * 
     * @param id
     * @return "msg:;timeInMilli" oder ""
     */
    public String selectMsgIn(int id) {
        String result = "";

        try {
            Cursor c = getDatabase().rawQuery("SELECT msg, timeInMilli FROM msg_in WHERE _id = " + id + ";", null);
            if (c.moveToFirst()) {
                result = c.getString(0) + ":;" + c.getString(1);
            }
            if (!c.isClosed()) {
                c.close();
            }
        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " error on selectMsgIn: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }

        return result;
    }
    
    /**
     * liefert die Nachricht aus msg_in mit der sender_id chatId zurück
     * 
     * @param chatId
     * @return "msg:;timeInMilli" oder ""
     */
    public String getMsgInBySender(int chatId) {
        String result = "";

        try {
            Cursor c = getDatabase().rawQuery("SELECT msg, timeInMilli FROM msg_in WHERE sender_id = " + chatId + ";", null);
            if (c.moveToFirst())
            {
                 result = c.getString(0) + ":;" + c.getString(1);
            }
            if (!c.isClosed()) {
	            c.close();
	        }
        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " error on selectMsgIn: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }

       return result;
    }

    /**
     * liefert eine bestimmte Nachricht aus einer msg_out-Tabelle zurück
     * 
     * @param id
     *            ID der Nachricht
     * @param pTableNameMessagesA
     *            Name der Tabelle
     * @return Nachrichtentext oder ""
     */
    public String selectMsgOut(int id, String pTableNameMessagesA) {
        String result = "";

        try {
            Cursor c = getDatabase().rawQuery("SELECT msg FROM " + pTableNameMessagesA + " WHERE _id = " + id + ";", null);
            if (c.moveToFirst()) {
                result = c.getString(0);
            }

            if (!c.isClosed()) {
                c.close();
            }
        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " error on selectMsgOut for " + pTableNameMessagesA + ": " + th.getClass().getSimpleName());
            th.printStackTrace();
        }

        return result;
    }

    /**
     * gibt die höchste in msg_in verwendete ID zurück
     * 
     * @return höchste ID oder -1
     */
    public int selectNewestMsgId() {
        int result = -1;

        try {
            Cursor c = getDatabase().rawQuery("SELECT _id from msg_in ORDER BY _id DESC LIMIT 1;", null);

            if (c.moveToFirst()) {
                result = c.getInt(0);
            }

            if (!c.isClosed()) {
                c.close();
            }
        } catch (Throwable th) {
            Log.e(LOG_TAG, LOG_TAG + " error on selectNewesMsgId: " + th.getClass().getSimpleName());
            th.printStackTrace();
        }

        return result;
    }

    
}
