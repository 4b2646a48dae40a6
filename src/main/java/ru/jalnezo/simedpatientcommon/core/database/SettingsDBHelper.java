/*
 * Reads and writes per-clinic settings in the CLINIC_SETTINGS table through the shared database
 * taken from ApplicationDataManager. Reads query every row of one clinic and turn the cursor into
 * entities; lookup by name scans that list. Inserts take the new row id directly, while updates
 * re-read the row to learn it. The MobileSetting overloads only wrap their arguments in an entity
 * and delegate.
 */
package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.MobileSetting;
import ru.jalnezo.simedpatientcommon.core.entities.MobileSettingsEntity;

public class SettingsDBHelper {
    private volatile DBHelper _db = null;

    public SettingsDBHelper(Context context) {
        _db = ApplicationDataManager.Companion.getInstance(context).getDatabase();
    }

    /**
     * Чтение настроек клиники
     * @param clinicCode идентификатор клиники
     * @return список настроек
     */
    public List<MobileSettingsEntity> readClinicSettings(int clinicCode) {
        // readAllSettings reads columns by position, so allColumns must list id, clinic id, name,
        // value and system flag in that order.
        String[] columns_all = DBContract.CLINIC_SETTINGS.allColumns;
        SQLiteDatabase db = _db.getReadableDatabase();
        Cursor cursor = db.query("CLINIC_SETTINGS", columns_all, "setting_clinic_id=?", new String[]{"" + clinicCode}, null, null, null);
        List<MobileSettingsEntity> settings = readAllSettings(cursor);
        return settings;
    }

    /**
     * Чтение настройки по имени
     * @param clinicCode идентификатор клиники
     * @param settingName имя настройки
     * @return значение настройки
     */
    public MobileSettingsEntity readClinicSettingsAtName(int clinicCode, String settingName) {
        // Fetches the whole clinic list and scans it linearly; with a duplicated name, whichever
        // row the cursor returned first wins.
        List<MobileSettingsEntity> settings = this.readClinicSettings(clinicCode);
        for (MobileSettingsEntity item : settings) {
            if (item.name.equals(settingName)) {
                return item;
            }
        }

        // No match, including a null settingName, yields null rather than an empty entity.
        return null;
    }

    /**
     * Inserts a new row without checking whether the clinic already has a setting of that name.
     */
    public MobileSettingsEntity writeSetting(MobileSettingsEntity setting) {
        SLogger.i(this.getClass().getSimpleName(), "Сохранение настройки для клиники " + setting.clinicId + ": " + setting.name + "=" + setting.value);

        SQLiteDatabase db = _db.getWritableDatabase();

        // Создаем объект для данных
        ContentValues cv = new ContentValues();

        cv.put("setting_clinic_id", setting.clinicId);
        cv.put("setting_name", setting.name);
        cv.put("setting_value", setting.value);
        // The boolean is stored as 1 or 0; readAllSettings turns any positive value back into
        // true.
        cv.put("setting__system", setting.system ? 1 : 0);

        // Вставляем данные в таблицу
        long result = db.insert("CLINIC_SETTINGS", null, cv);

        // insert returns -1 on failure, leaving the entity's id as it was; otherwise the row id is
        // narrowed to int.
        if(result!=-1) {
            setting.id = (int) result;
        }

        return setting;
    }

    public synchronized MobileSettingsEntity updateSetting(MobileSettingsEntity setting) {
        SLogger.i(this.getClass().getSimpleName(), "Изменение настройки для клиники " + setting.clinicId + ": " + setting.name + "=" + setting.value);

        SQLiteDatabase db = _db.getWritableDatabase();

        // Создаем объект для данных
        ContentValues cv = new ContentValues();

        // Only the value is written; clinic id and name form the match key, and the stored system
        // flag is left unchanged.
        cv.put("setting_value", setting.value);

        // Обновляем данные в таблице
        String whereClause = "setting_clinic_id= ? and setting_name= ?";

        // When no row matches, nothing is inserted and the entity comes back with its id
        // untouched.
        long result = db.update("CLINIC_SETTINGS", cv, whereClause, new String[] { String.valueOf(setting.clinicId), setting.name });

        // update returns the count of affected rows, so id is taken from the stored row instead.
        if(result > 0) {
            // This runs a second query over the whole clinic; a null result keeps the caller's id.
            MobileSettingsEntity stored = readClinicSettingsAtName(setting.clinicId, setting.name);
            if (stored != null) {
                setting.id = stored.id;
            }
        }

        return setting;
    }

    public synchronized MobileSettingsEntity writeSetting(MobileSetting setting, int clinicCode, boolean system) {
        MobileSettingsEntity entity = new MobileSettingsEntity();
        entity.name = setting.getName();
        entity.clinicId = clinicCode;
        entity.value = setting.getValue();
        entity.system = system;

        return this.writeSetting(entity);
    }

    public MobileSettingsEntity updateSetting(MobileSetting setting, int clinicCode, boolean system) {
        MobileSettingsEntity entity = new MobileSettingsEntity();
        entity.name = setting.getName();
        entity.clinicId = clinicCode;
        entity.value = setting.getValue();
        entity.system = system;

        return this.updateSetting(entity);
    }

    private List<MobileSettingsEntity> readAllSettings(Cursor cursor) {
        List<MobileSettingsEntity> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            int clinicId = cursor.getInt(1);
            String settingName = cursor.getString(2);
            String settingValue = cursor.getString(3);
            Integer isSystemSettings = cursor.getInt(4);
            list.add(new MobileSettingsEntity(id, clinicId, settingName, settingValue, isSystemSettings > 0));
        }
        // Closing here means callers of readAllSettings must not close or reuse the cursor.
        cursor.close();
        return list;
    }
}
