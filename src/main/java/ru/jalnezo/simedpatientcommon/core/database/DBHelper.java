/*
 * Stores the app's local SQLite data about clinics, branches, patients, notifications, staff,
 * doctors and services, along with patient requests to the server, and maps rows to and from the
 * entity models. SQLiteOpenHelper builds the schema in onCreate and brings older installs forward
 * in onUpgrade. Each accessor opens the database, reads cursor columns by their position in a
 * local column array, copies them into models and closes the cursor. Most accessors are
 * synchronized on the instance, and the staff and doctor accessors also lock the static __lock.
 * Pending server requests live in PATIENT_ACTION, and their outcomes are written as status rows in
 * IDENTITY_DOCUMENT, PATIENT_CONTRACT, RECEPTION_SIGNING and DMS_POLICY.
 */
package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kotlin.Triple;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType;
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus;
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType;
import ru.jalnezo.simedpatientcommon.core.entities.ActionEntity;
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.DMSPolicy;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument;
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization;
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored old version on
     * existing installs. Any schema change therefore needs a new version, a matching guarded block
     * in onUpgrade, and the same DDL in onCreate for fresh installs.
     */
    public static final int DATABASE_VERSION = 83;
    private static final String TAG = "DB";
    /**
     * The lock is static, so every DBHelper instance shares it. The synchronized keyword only
     * serializes calls on a single instance, so the staff and doctor methods that also take this
     * lock are serialized across instances as well.
     */
    private static final Object __lock = new Object();

    public static final String DATABASE_NAME = "simedPatient";

    /**
     * Имя базы данных, хранящейся в ресурсе "database_name"
     */
    public static String getDBName(Context context) {
        String result = context.getResources().getString(R.string.database_name);
        // A missing-looking value, meaning null or whitespace only, falls back to the built-in
        // DATABASE_NAME. Otherwise the resource text is returned unchanged.
        return StringHelper.IsNullOrWhiteSpace(result)? DATABASE_NAME : result;
    }
    /**
     * Needed by getUserIdentityDocument to resolve document-type text resources, and by
     * ReadAllBranches to build branch logos.
     */
    private final Context mContext;

    public DBHelper(Context context) {
        // The database file is opened lazily. onCreate or onUpgrade runs only on the first
        // getReadableDatabase or getWritableDatabase call, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists, and must produce the same schema an old install
        // reaches after every onUpgrade block. CLINIC._id has no AUTOINCREMENT because AddClinic
        // writes the id received from outside.
        db.execSQL("CREATE TABLE CLINIC (_id INTEGER PRIMARY KEY, " +
                "name TEXT NOT NULL, logo TEXT NULL, " +
                "is_internet_reception INTEGER NOT NULL DEFAULT 0, " +
                "description TEXT NULL " +
                ");");


        // last_selected marks the current user. SelectUser keeps it at 1 on at most one row, and
        // getCurrentUser reads the row where it equals 1.
        db.execSQL("CREATE TABLE PATIENT (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT NOT NULL, " +
                "sName TEXT NOT NULL, " +
                "mName TEXT NOT NULL, " +
                "birthdate TEXT NOT NULL, " +
                "gender TEXT NOT NULL, " +
                "last_selected INTEGER NOT NULL DEFAULT 0, " +
                "phone_confirmed INTEGER NOT NULL DEFAULT 0, " +
                "phone TEXT NOT NULL, role INTEGER NULL " +
                ");");

        // Links a patient to a clinic and holds the barcode that patient has in that clinic. The
        // same patient may appear once per clinic, which is why barcode lookups always filter by
        // clinic_id.
        db.execSQL("CREATE TABLE CLINIC_PATIENT (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "barcode TEXT NULL, " +
                "patient_id INTEGER NOT NULL, " +
                "clinic_id INTEGER NOT NULL, " +
                "role TEXT NULL, " +
                "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE" +
                ");");

        // notification_type stores the enum name and is read back through
        // NotificationType.valueOf. clinic_id is NOT NULL with no default, so an insert that omits
        // it fails.
        db.execSQL("CREATE TABLE NOTIFICATION (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "title TEXT NOT NULL, " +
                "content TEXT NOT NULL, " +
                "date_start TEXT NOT NULL, " +
                "date_end TEXT NULL, " +
                "is_shown INTEGER NOT NULL DEFAULT 0, " +
                "is_need_push INTEGER NOT NULL DEFAULT 0, " +
                "clinic_id INTEGER NOT NULL, " +
                "notification_type TEXT NOT NULL, " +
                "memorandum TEXT NULL, " +
                "remote_id INTEGER NULL, " +
                "image_exists INTEGER NOT NULL DEFAULT 0, " +
                "image TEXT NULL, " +
                "object_type INTEGER NULL, " +
                "object_id TEXT NULL, " +
                "user_barcode TEXT NULL, " +
                "allowRecord INTEGER NOT NULL DEFAULT 0, " +
                "recordObjectType INTEGER NULL, " +
                "recordObjectID INTEGER NULL, " +
                "FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id)" +
                ");");

        // The key is the pair (_id, clinic_id), so the same branch id may exist under different
        // clinics. EditBranch and ReadClinicBranch filter by both columns for this reason.
        db.execSQL("CREATE TABLE BRANCH (" +
                "_id INTEGER NOT NULL, " +
                "name TEXT NOT NULL, " +
                "town TEXT  NULL, " +
                "address TEXT  NULL, " +
                "phone TEXT NULL, " +
                "description TEXT NULL, " +
                "email TEXT NULL, " +
                "working_period TEXT NULL, " +
                "latitude REAL NULL, " +
                "longitude REAL NULL, " +
                "clinic_id INTEGER NOT NULL, " +
                "CONSTRAINT BRANCH_pk PRIMARY KEY (_id,clinic_id), " +
                "FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id)" +
                ");");

        db.execSQL("CREATE TABLE RECEPTION_RECORD_HISTORY (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "rec_date TEXT NOT NULL, " +
                "rec_time TEXT NOT NULL, " +
                "rec_worker TEXT NOT NULL, " +
                "rec_doctor TEXT NOT NULL, " +
                "rec_duration INTEGER NOT NULL DEFAULT 0, " +
                "rec_evaluation REAL NULL, " +
                "rec_comment TEXT NULL, " +
                "clinic_id INTEGER NOT NULL, " +
                "branch_id INTEGER NOT NULL, " +
                "patient_id INTEGER NOT NULL, " +
                "original_id INTEGER NOT NULL, " +
                "is_sent_evaluetion INTEGER NOT NULL DEFAULT 0, " +
                "FOREIGN KEY (branch_id) REFERENCES BRANCH(_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (clinic_id) REFERENCES BRANCH(clinic_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE " +
                ");");

        // Holds one row per authentication attempt for a clinic and patient pair.
        // AddAuthenticationInformation removes older rows for the pair when a success is recorded.
        db.execSQL("CREATE TABLE IF NOT EXISTS AUTHENTICATION_INFORMATION (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "date_time TEXT NOT NULL, " +
                "clinic_id INTEGER NOT NULL, " +
                "is_success INTEGER NOT NULL DEFAULT 0, " +
                "is_finished INTEGER NOT NULL DEFAULT 0, " +
                "patient_id INTEGER NOT NULL, " +
                "patient_phone TEXT  NOT NULL, " +
                "action_guid TEXT NULL, " +
                "source TEXT NOT NULL, " +
                "message TEXT NULL, " +
                "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE" +
                ");");

        db.execSQL("CREATE TABLE CLINIC_SETTINGS (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "setting_clinic_id INTEGER NOT NULL, " +
                "setting_name TEXT NOT NULL, " +
                "setting_value TEXT NOT NULL, " +
                "setting__system INTEGER NOT NULL, " +
                "FOREIGN KEY (setting_clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE" +
                ");");

        // Each row ties a document_guid to the reception_guid it belongs to.
        // getReceptionGuidByDocumentGuid reads that mapping.
        db.execSQL("CREATE TABLE IF NOT EXISTS RECEPTION_DOCUMENT (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "document_guid TEXT NOT NULL," +
                "reception_guid TEXT NOT NULL," +
                "document_title TEXT NOT NULL," +
                "document_file_name TEXT NOT NULL," +
                "document_data BLOB NULL," +
                "document_hash TEXT NOT NULL," +
                "document_path TEXT NULL" +
                "); ");

        // remote_id holds the server-side worker id. WORKER_BRANCH.worker_id and
        // WORKER_DOCTOR.worker_id store this value, not the local _id, as the join in
        // getWorkerBranchForBranch shows.
        db.execSQL("CREATE TABLE IF NOT EXISTS WORKER (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "clinic_id INTEGER NOT NULL, " +
                "worker_doctor_id INTEGER NULL, " +
                "surname TEXT NOT NULL, " +
                "name TEXT NOT NULL, " +
                "patronimic TEXT NULL, " +
                "photo TEXT NULL, " +
                "description TEXT NOT NULL, " +
                "specialization TEXT NOT NULL, " +
                "qualification TEXT NOT NULL, " +
                "services TEXT NOT NULL, " +
                "work_with TEXT NULL, " +
                "work_with_pediatrician_from TEXT NULL, " +
                "work_with_pediatrician_to TEXT NULL, " +
                "is_work_with_adult INTEGER NOT NULL, " +
                "is_work_with_pediatrician INTEGER NOT NULL, " +
                "remote_id INTEGER NOT NULL, " +
                "record_prepaid_only INTEGER NOT NULL, " +
                "FOREIGN KEY (worker_doctor_id) REFERENCES WORKER_DOCTOR(_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE" +
                ");");

        // _ID is supplied by addService rather than generated, and doct_id points at DOCTOR._id.
        // getServiceDoctor filters on that column.
        db.execSQL("CREATE TABLE IF NOT EXISTS SERVICE (" +
                "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "serv_type_id INTEGER NOT NULL, " +
                "doct_id INTEGER NOT NULL, " +
                "serv_grp_id INTEGER NOT NULL, " +
                "name TEXT NOT NULL, " +
                "code TEXT NULL, " +
                "description TEXT NULL, " +
                "duration INTEGER NULL, " +
                "deadline TEXT NULL, " +
                "NDS INTEGER NULL, " +
                "PRICE REAL NULL, " +
                "day_to_prepare INTEGER, " +
                "message_to_prepare TEXT NULL, " +
                "FOREIGN KEY (doct_id) REFERENCES DOCTOR(_id) ON DELETE CASCADE" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS DOCTOR (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT NOT NULL, " +
                "record_without_time INTEGER NOT NULL" +
                ");");

        // The composite primary key rejects a second identical worker and branch pair.
        // addWorkerBranch also checks with findWorkerBranch before inserting.
        db.execSQL("CREATE TABLE IF NOT EXISTS WORKER_BRANCH (" +
                "worker_id INTEGER NOT NULL, " +
                "branch_id INTEGER NOT NULL, " +
                "constraint _id primary key (worker_id, branch_id)" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS WORKER_DOCTOR (" +
                "worker_id INTEGER NOT NULL, " +
                "doctor_id INTEGER NOT NULL, " +
                "constraint _id primary key (worker_id, doctor_id)" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS DOCTOR (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT NOT NULL, " +
                "record_without_time INTEGER NOT NULL" +
                ");");

        // The composite key makes a repeated doctor and branch pair fail to insert, so
        // addDoctorBranch then returns false.
        db.execSQL("CREATE TABLE IF NOT EXISTS DOCTOR_BRANCH (" +
                "branch_id INTEGER NOT NULL, " +
                "doctor_id INTEGER NOT NULL, " +
                "constraint _id primary key (branch_id, doctor_id), " +
                "FOREIGN KEY (doctor_id) REFERENCES DOCTOR(_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (branch_id) REFERENCES BRANCH(_id) ON DELETE CASCADE" +
                ");");

        // UNIQUE(patient_id) allows at most one document per patient. setIdentityDocument
        // therefore deletes the old row before inserting a new one.
        db.execSQL("CREATE TABLE IF NOT EXISTS IDENTITY_DOCUMENT (" +
                "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "doctype INTEGER NOT NULL, " +
                "serial TEXT NOT NULL, " +
                "number TEXT NOT NULL, " +
                "date INTEGER NOT NULL, " +
                "organization TEXT NOT NULL, " +
                "organizationcode TEXT NULL, " +
                "patient_id INTEGER NOT NULL, " +
                "snils TEXT, " +
                "status INTEGER NOT NULL, " +
                "error TEXT, " +
                "FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, " +
                "UNIQUE(patient_id)" +
                ");");

        // Also unique per patient. addUserContract replaces the row, and guid is the key that
        // getContractUser and setContractMissed look up.
        db.execSQL("CREATE TABLE IF NOT EXISTS PATIENT_CONTRACT (" +
                "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "guid TEXT, " +
                "patient_id INTEGER NOT NULL, " +
                "status INTEGER NOT NULL, " +
                "error TEXT, " +
                "FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, " +
                "UNIQUE(patient_id)" +
                ");");

        // One row per request still waiting for the server. guid is the primary key, so adding the
        // same guid twice fails, and ref_guid optionally points at the object the request
        // concerns.
        db.execSQL("CREATE TABLE IF NOT EXISTS PATIENT_ACTION (" +
                "guid TEXT PRIMARY KEY, " +
                "type INTEGER NOT NULL, " +
                "patient_id INTEGER NOT NULL, " +
                "ref_guid TEXT NULL, " +
                "FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE" +
                ");");

        // Holds the main user. setMainUser keeps it at one row by clearing the table before each
        // insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS PATIENT_MAIN (" +
                "patient_id INTEGER PRIMARY KEY, " +
                "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE" +
                ");");

        // Keyed by the signing guid. action_guid is the guid of the server request, and is_repeat
        // records whether an earlier row with the same signing guid was replaced.
        db.execSQL("CREATE TABLE IF NOT EXISTS RECEPTION_SIGNING (" +
                "guid TEXT PRIMARY KEY, " +
                "action_guid TEXT NOT NULL, " +
                "patient_id INTEGER NOT NULL, " +
                "status INTEGER, " +
                "is_repeat BOOLEAN NOT NULL, " +
                "error TEXT, " +
                "FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE" +
                ");");

        // Rows are created per server request, keyed by action_id. id stays NULL until the server
        // returns the policy, and setDMSPolicyStatus or updateDMSPolicy then fill it.
        db.execSQL("CREATE TABLE IF NOT EXISTS DMS_POLICY (" +
                "id INTEGER, " + // от сервера приходит после получения данных о полисе
                "action_id TEXT PRIMARY KEY, " + // id действия - команды на сервер
                "patient_id INTEGER NOT NULL, " +
                "company_id INTEGER NOT NULL, " +
                "number TEXT, " +
                "date_start TEXT, " +
                "date_end TEXT, " +
                "status INTEGER NOT NULL, " +
                "error TEXT, " +
                "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE" +
                ");");
        // deleted is a soft-delete flag. removeInsuranceOrganization sets it, and
        // getInsuranceOrganizations skips rows that carry it.
        db.execSQL("CREATE TABLE IF NOT EXISTS DMS_ORGANIZATION (" +
                "id INTEGER PRIMARY KEY, " +
                "name TEXT NOT NULL, " +
                "inn TEXT, " +
                "address TEXT, " +
                "deleted BOOLEAN NOT NULL" +
                ");");
    }

    /**
     * Drops only the tables listed and does not recreate them. Plain DROP TABLE throws if any
     * listed table is absent, and tables not named here, such as WORKER, DOCTOR and SERVICE, keep
     * their rows.
     */
    public void onDrop() {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("DROP TABLE CLINIC");
        db.execSQL("DROP TABLE PATIENT");
        db.execSQL("DROP TABLE CLINIC_PATIENT");
        db.execSQL("DROP TABLE NOTIFICATION");
        db.execSQL("DROP TABLE BRANCH");
        db.execSQL("DROP TABLE RECEPTION_RECORD_HISTORY");
        db.execSQL("DROP TABLE AUTHENTICATION_INFORMATION");
        db.execSQL("DROP TABLE CLINIC_SETTINGS");
        db.execSQL("DROP TABLE RECEPTION_DOCUMENT");
        db.execSQL("DROP TABLE IDENTITY_DOCUMENT");
        db.execSQL("DROP TABLE PATIENT_CONTRACT");
        db.execSQL("DROP TABLE PATIENT_ACTION");
        db.execSQL("DROP TABLE PATIENT_MAIN");
        db.execSQL("DROP TABLE RECEPTION_SIGNING");
        db.execSQL("DROP TABLE DMS_POLICY");
        db.execSQL("DROP TABLE DMS_ORGANIZATION");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks below are cumulative, each guarded by oldVersion <= N and run in order. For
        // example, an install at version 76 runs the blocks for 76, 77, 78, 79, 80, 81 and 82, and
        // skips the earlier ones.
        SLogger.w("SQLite", "Обновление БД с версии " + oldVersion + " на версию " + newVersion);
        // Adds the two object columns to NOTIFICATION. ALTER TABLE ADD COLUMN fails if a column
        // already exists, so each block must run only for versions that lack it.
        if (oldVersion <=65) {
            SLogger.w("SQLite", "Добавление столбца OBJECT_TYPE в таблицу NOTIFICATION");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN object_type INTEGER DEFAULT 0 NULL; ");

            SLogger.w("SQLite", "Добавление столбца OBJECT_ID в таблицу NOTIFICATION");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN object_id TEXT NULL; ");

        }

        // Uses plain CREATE TABLE, unlike the later blocks. It relies on the version guard alone
        // to avoid creating a table that already exists.
        if (oldVersion <=66) {
            SLogger.w("SQLite", "Создание таблицы CLINIC_SETTINGS");
            db.execSQL("CREATE TABLE CLINIC_SETTINGS (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "setting_clinic_id INTEGER NOT NULL, " +
                    "setting_name TEXT NOT NULL, " +
                    "setting_value TEXT NOT NULL, " +
                    "setting__system INTEGER NOT NULL, " +
                    "FOREIGN KEY (setting_clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE" +
                    ");");

        }

        if (oldVersion <=68) {
            SLogger.w("SQLite", "Создание таблицы RECEPTION_DOCUMENT");
            db.execSQL("CREATE TABLE IF NOT EXISTS RECEPTION_DOCUMENT (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "document_guid TEXT NOT NULL," +
                    "reception_guid TEXT NOT NULL," +
                    "document_title TEXT NOT NULL," +
                    "document_file_name TEXT NOT NULL," +
                    "document_data BLOB NULL," +
                    "document_hash TEXT NOT NULL," +
                    "document_path TEXT NULL" +
                    "); ");
        }

        // Adds PATIENT.role and NOTIFICATION.user_barcode, both nullable, so existing rows read
        // them back as NULL.
        if (oldVersion <=74) {
            SLogger.w("SQLite", "Добавление столбца ROLE в PATIENT");
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN role INTEGER NULL; ");

            SLogger.w("SQLite", "Добавление столбца USER_BARCODE в NOTIFICATION");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN user_barcode TEXT NULL; ");

        }

        // The three record-related notification columns arrive together. allowRecord gets DEFAULT
        // 0, so old notifications read back with allowRecord false.
        if (oldVersion <=75) {
            SLogger.w("SQLite", "Добавление столбца ALLOW_RECORD в NOTIFICATION");
            SLogger.w("SQLite", "Добавление столбца RECORD_OBJECT_TYPE в NOTIFICATION");
            SLogger.w("SQLite", "Добавление столбца RECORD_OBJECT_ID в NOTIFICATION");

            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN allowRecord INTEGER DEFAULT 0 NULL; ");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN recordObjectType INTEGER NULL; ");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN recordObjectID INTEGER NULL; ");
        }

        // Branch coordinates start as NULL for existing branches. The readers then obtain them
        // through getDouble or getFloat.
        if (oldVersion <=76) {
            SLogger.w("SQLite", "Добавление столбца LONGITUDE в BRANCH");
            db.execSQL("ALTER TABLE BRANCH ADD COLUMN longitude REAL NULL; ");

            SLogger.w("SQLite", "Добавление столбца LATITUDE в BRANCH");
            db.execSQL("ALTER TABLE BRANCH ADD COLUMN latitude REAL NULL; ");
        }

        // Creates the staff tables already in their newest shape, including day_to_prepare and
        // message_to_prepare on SERVICE. The version 80 block depends on this to skip adding those
        // columns again.
        if(oldVersion <= 77) {
            db.execSQL("CREATE TABLE IF NOT EXISTS WORKER (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "clinic_id INTEGER NOT NULL, " +
                    "worker_doctor_id INTEGER NULL, " +
                    "surname TEXT NOT NULL, " +
                    "name TEXT NOT NULL, " +
                    "patronimic TEXT NULL, " +
                    "photo TEXT NULL, " +
                    "description TEXT NOT NULL, " +
                    "specialization TEXT NOT NULL, " +
                    "qualification TEXT NOT NULL, " +
                    "services TEXT NOT NULL, " +
                    "work_with TEXT NULL, " +
                    "work_with_pediatrician_from TEXT NULL, " +
                    "work_with_pediatrician_to TEXT NULL, " +
                    "is_work_with_adult INTEGER NOT NULL, " +
                    "is_work_with_pediatrician INTEGER NOT NULL, " +
                    "remote_id INTEGER NOT NULL, " +
                    "record_prepaid_only INTEGER NOT NULL, " +
                    "FOREIGN KEY (worker_doctor_id) REFERENCES WORKER_DOCTOR(_id) ON DELETE CASCADE, " +
                    "FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS SERVICE (" +
                    "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "serv_type_id INTEGER NOT NULL, " +
                    "doct_id INTEGER NOT NULL, " +
                    "serv_grp_id INTEGER NOT NULL, " +
                    "name TEXT NOT NULL, " +
                    "code TEXT NULL, " +
                    "description TEXT NULL, " +
                    "duration INTEGER NULL, " +
                    "deadline TEXT NULL, " +
                    "NDS INTEGER NULL, " +
                    "PRICE REAL NULL, " +
                    "day_to_prepare INTEGER, " +
                    "message_to_prepare TEXT NULL, " +
                    "FOREIGN KEY (doct_id) REFERENCES DOCTOR(_id) ON DELETE CASCADE" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS DOCTOR (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT NOT NULL, " +
                    "record_without_time INTEGER NOT NULL" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS WORKER_BRANCH (" +
                    "worker_id INTEGER NOT NULL, " +
                    "branch_id INTEGER NOT NULL, " +
                    "constraint _id primary key (worker_id, branch_id)" +
                    ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS WORKER_DOCTOR (" +
                    "worker_id INTEGER NOT NULL, " +
                    "doctor_id INTEGER NOT NULL, " +
                    "constraint _id primary key (worker_id, doctor_id)" +
                    ")");
        }

        // Creates the request-tracking tables, with PATIENT_ACTION already carrying ref_guid, then
        // seeds PATIENT_MAIN with the oldest existing patient.
        if (oldVersion <= 78) {
            db.execSQL("CREATE TABLE IF NOT EXISTS IDENTITY_DOCUMENT (" +
                    "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "doctype INTEGER NOT NULL, " +
                    "serial TEXT NOT NULL, " +
                    "number TEXT NOT NULL, " +
                    "date INTEGER NOT NULL, " +
                    "organization TEXT NOT NULL, " +
                    "organizationcode TEXT NULL, " +
                    "patient_id INTEGER NOT NULL, " +
                    "snils TEXT, " +
                    "status INTEGER NOT NULL, " +
                    "error TEXT, " +
                    "FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, " +
                    "UNIQUE(patient_id)" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS PATIENT_CONTRACT (" +
                    "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "guid TEXT, " +
                    "patient_id INTEGER NOT NULL, " +
                    "status INTEGER NOT NULL, " +
                    "error TEXT, " +
                    "FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, " +
                    "UNIQUE(patient_id)" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS PATIENT_ACTION (" +
                    "guid TEXT PRIMARY KEY, " +
                    "type INTEGER NOT NULL, " +
                    "patient_id INTEGER NOT NULL, " +
                    "ref_guid TEXT NULL, " +
                    "FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE" +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS PATIENT_MAIN (" +
                    "patient_id INTEGER PRIMARY KEY, " +
                    "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE" +
                    ");");

            // записываем в главного пользователя самого старого пользователя программы
            try (Cursor c = db.rawQuery("select min(_id) from PATIENT", null)) {
                // An aggregate like min always returns one row, even over an empty PATIENT table.
                // The -1 default therefore survives only if no row comes back, and an empty table
                // yields a row holding NULL that getInt reads instead.
                int patientId = -1;
                if (c.moveToNext()) {
                    patientId = c.getInt(0);
                }
                // добавляем запись в таблицу главных пациентов
                ContentValues values = new ContentValues();
                values.put("patient_id", patientId);
                // Inserts the chosen id as the only main-user row. This matches the single-row
                // rule that setMainUser keeps afterwards.
                db.insert("PATIENT_MAIN", null, values);
            }
        }

        // Creates RECEPTION_SIGNING for installs that did not yet have it. IF NOT EXISTS makes a
        // second run harmless.
        if (oldVersion <= 79) {
            db.execSQL("CREATE TABLE IF NOT EXISTS RECEPTION_SIGNING (" +
                    "guid TEXT PRIMARY KEY, " +
                    "action_guid TEXT NOT NULL, " +
                    "patient_id INTEGER NOT NULL, " +
                    "status INTEGER, " +
                    "is_repeat BOOLEAN NOT NULL, " +
                    "error TEXT, " +
                    "FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE" +
                    ");");
        }

        if (oldVersion <= 80) {
            // Installs at version 77 or older got SERVICE with these columns from the version 77
            // block, so the columns are added only for versions 78 to 80. For example, oldVersion
            // 79 adds them here, while oldVersion 75 skips this step.
            if (oldVersion > 77) {
                db.execSQL("ALTER TABLE SERVICE ADD COLUMN day_to_prepare INTEGER NULL;");
                db.execSQL("ALTER TABLE SERVICE ADD COLUMN message_to_prepare TEXT NULL;");
            }
            // The same reasoning applies to PATIENT_ACTION.ref_guid: the version 78 block already
            // created it for oldVersion 78 or lower, so only versions 79 and 80 add it here.
            if (oldVersion > 78) {
                db.execSQL("ALTER TABLE PATIENT_ACTION ADD COLUMN ref_guid TEXT NULL;");
            }
        }

        if (oldVersion <= 81) {
            // Removes two tables that onCreate never creates, so only older installs still hold
            // them. IF EXISTS keeps this step from failing on newer ones.
            db.execSQL("DROP TABLE IF EXISTS ACTION;");
            db.execSQL("DROP TABLE IF EXISTS CLIENT_INFORMATION;");
            db.execSQL("CREATE TABLE IF NOT EXISTS DOCTOR_BRANCH (" +
                    "branch_id INTEGER NOT NULL, " +
                    "doctor_id INTEGER NOT NULL, " +
                    "constraint _id primary key (branch_id, doctor_id), " +
                    "FOREIGN KEY (doctor_id) REFERENCES DOCTOR(_id) ON DELETE CASCADE, " +
                    "FOREIGN KEY (branch_id) REFERENCES BRANCH(_id) ON DELETE CASCADE" +
                    ");");
        }

        // Adds the insurance policy and organization tables with the same DDL as onCreate.
        if (oldVersion <= 82) {
            db.execSQL("CREATE TABLE IF NOT EXISTS DMS_POLICY (" +
                    "id INTEGER, " + // от сервера приходит после получения данных о полисе
                    "action_id TEXT PRIMARY KEY, " + // id действия - команды на сервер
                    "patient_id INTEGER NOT NULL, " +
                    "company_id INTEGER NOT NULL, " +
                    "number TEXT, " +
                    "date_start TEXT, " +
                    "date_end TEXT, " +
                    "status INTEGER NOT NULL, " +
                    "error TEXT, " +
                    "FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE" +
                    ");");
            db.execSQL("CREATE TABLE IF NOT EXISTS DMS_ORGANIZATION (" +
                    "id INTEGER PRIMARY KEY, " +
                    "name TEXT NOT NULL, " +
                    "inn TEXT, " +
                    "address TEXT, " +
                    "deleted BOOLEAN NOT NULL" +
                    ");");
        }
    }

    /**
     * Reads every clinic, then sets IsAuthorized to true when any patient registered in that
     * clinic is the last selected one. The check costs one ReadPatientsAtClinicId call per clinic,
     * and each such call reads CLINIC_PATIENT and the whole PATIENT table.
     */
    public List<ClinicDataModel> ReadClinics()
    {
        List<ClinicDataModel> clinics = new ArrayList<>();

        String[] columns = {"_id", "name", "description", "logo", "is_internet_reception"};

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor c = database.query("CLINIC", columns, null, null, null, null, null);

        // Values are read by index, so they must follow the order of the columns array: _id, name,
        // description, logo, is_internet_reception.
        while (c.moveToNext()) {
            int oID = c.getInt(0);
            String oName= c.getString(1);
            String oDescription = c.getString(2);
            String oLogoString = c.getString(3);
            String oIsInternetReception = c.getString(4);

            ClinicDataModel clinic= new ClinicDataModel();

            clinic.ClinicId = oID;
            clinic.Name = oName;
            clinic.setClinicDescription(oDescription);

            // A null or empty logo leaves LogoString unset and Logo null. Otherwise the Base64
            // text is kept and also decoded into a bitmap.
            if(oLogoString!=null && !oLogoString.equals("")) {
                clinic.LogoString = oLogoString;
                clinic.Logo = ImageHelper.Base64ToBitmap(oLogoString);
            } else {
                clinic.Logo = null;
            }

            // The flag is read as text and parsed. The column is NOT NULL DEFAULT 0, so a row
            // always holds an integer string such as "0" or "1".
            clinic.setAvailableInetReception(Integer.parseInt(oIsInternetReception));

            clinics.add(clinic);
        }
        c.close();


        // Authorization is resolved after the clinic cursor is closed, so the nested patient
        // queries never run while that cursor is still open.
        for (ClinicDataModel clinic: clinics){
            clinic.IsAuthorized = false;
            // проверка, был ли авторизован пользователь
            List<UserDataModel> users = ReadPatientsAtClinicId(clinic.getClinicId());

            if (users != null)
                for(UserDataModel user : users)
                    if (user.isLastSelected()) {
                        clinic.IsAuthorized = true;
                        break;
                    }

        }

        return clinics;
    }

    /**
     * Returns every CLINIC _id in table order, and an empty list when there are no clinics.
     */
    public synchronized List<Integer> getClinicIds() {
        SQLiteDatabase database = this.getReadableDatabase();
        String[] columns = {"_id"};
        Cursor c = database.query("CLINIC", columns, null, null, null, null, null);
        List<Integer> result = new ArrayList<>();
        while (c.moveToNext())
            result.add(c.getInt(0));
        c.close();
        return result;
    }

    /**
     * Returns every patient without filtering, with the selection and phone-confirmed flags turned
     * into booleans through a > 0 comparison.
     */
    public List<UserDataModel> ReadPatients()
    {
        String[] columns = {"_id", "name", "sName", "mName", "gender", "last_selected", "phone", "birthdate", "phone_confirmed", "role"};

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor c = database.query("PATIENT", columns, null, null, null, null, null);

        List<UserDataModel> users = new ArrayList<>();

        while (c.moveToNext()) {
            int oPatientId = c.getInt(0);
            String oName= c.getString(1);
            String oSurname = c.getString(2);
            String oPatronymic = c.getString(3);
            String oGender = c.getString(4);
            Boolean oLastSelected = (c.getInt(5)>0);
            String oPhone = c.getString(6);
            String oBirthdate = c.getString(7);
            Boolean oIsPhoneConfirmed = (c.getInt(8)>0);
            Integer role = c.getInt(9);

            users.add(new UserDataModel(oPatientId, oPhone, oName,oSurname, oPatronymic, oBirthdate, oGender, oIsPhoneConfirmed,oLastSelected,role));
        }
        c.close();

        return users;
    }

    /**
     * Counts PATIENT rows. The count query always returns one row, so the 0 default only stands if
     * no row comes back.
     */
    public synchronized int getUserCount() {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor c = database.query("PATIENT", new String[]{"count(_id)"}, null, null, null, null, null);
        int result = 0;
        if (c.moveToNext())
            result = c.getInt(0);
        c.close();
        return result;
    }

    @Nullable
    public synchronized UserDataModel getCurrentUser() {
        SQLiteDatabase database = this.getReadableDatabase();
        String[] columns = {"_id", "name", "sName", "mName", "gender", "last_selected", "phone", "birthdate", "phone_confirmed", "role"};
        String where = "last_selected=?";
        String[] whereArgs = { "1" };

        Cursor c = database.query("PATIENT", columns, where, whereArgs, null, null, null);
        // Returns the first patient with last_selected = 1. If no patient is selected, it falls
        // back to getMainUser, so the result is null only when both lookups find nothing.
        UserDataModel result = null;
        if (c.moveToNext()) {
            int oPatientId = c.getInt(0);
            String oName= c.getString(1);
            String oSurname = c.getString(2);
            String oPatronymic = c.getString(3);
            String oGender = c.getString(4);
            Boolean oLastSelected = (c.getInt(5)>0);
            String oPhone = c.getString(6);
            String oBirthdate = c.getString(7);
            Boolean oIsPhoneConfirmed = (c.getInt(8)>0);
            Integer role = c.getInt(9);
            result = new UserDataModel(oPatientId, oPhone, oName,oSurname, oPatronymic, oBirthdate, oGender, oIsPhoneConfirmed,oLastSelected,role);
        }
        c.close();
        // возвращаем существующего или главного пользователя
        return result == null ? getMainUser() : result;
    }

    /**
     * Looks up a patient by _id and returns null when none matches. The loop keeps the last row,
     * which is the only one because _id is the primary key.
     */
    public UserDataModel ReadPatient(int patientId) {
        String[] columns = {"_id", "name", "sName", "mName", "gender", "last_selected", "phone", "birthdate", "phone_confirmed", "role"};

        SQLiteDatabase database = this.getReadableDatabase();
        String selection = "_id=?";

        String[] selectionArgs = { "" + patientId };

        Cursor c = database.query("PATIENT", columns, selection, selectionArgs, null, null, null);

        UserDataModel user = null;

        while (c.moveToNext()) {
            int oPatientId = c.getInt(0);
            String oName= c.getString(1);
            String oSurname = c.getString(2);
            String oPatronymic = c.getString(3);
            String oGender = c.getString(4);
            Boolean oLastSelected = (c.getInt(5)>0);
            String oPhone = c.getString(6);
            String oBirthdate = c.getString(7);
            Boolean oIsPhoneConfirmed = (c.getInt(8)>0);
            Integer role = c.getInt(9);
            user = new UserDataModel(oPatientId, oPhone, oName,oSurname, oPatronymic, oBirthdate, oGender, oIsPhoneConfirmed,oLastSelected,role);
        }
        c.close();

        return user;
    }

    /**
     * Builds the clinic the same way as ReadClinics does, including the IsAuthorized check, and
     * returns null when no CLINIC row has this id.
     */
    public ClinicDataModel ReadClinic(int clinic_id){
        String[] columns = {"_id", "name", "description", "logo", "is_internet_reception"};

        SQLiteDatabase database = this.getReadableDatabase();
        String selection = "_id=?";

        String[] selectionArgs = { "" + clinic_id };

        Cursor c = database.query("CLINIC", columns, selection, selectionArgs, null, null, null);

        ClinicDataModel clinic=null;

        while (c.moveToNext()) {
            clinic = new ClinicDataModel();

            int oID = c.getInt(0);
            String oName= c.getString(1);
            String oDescription = c.getString(2);
            String oLogoString = c.getString(3);
            String oIsInternetReception = c.getString(4);

            clinic.ClinicId = oID;
            clinic.setAvailableInetReception(Integer.parseInt(oIsInternetReception));
            clinic.Name = oName;
            clinic.setClinicDescription(oDescription);

            if(oLogoString != null && !oLogoString.equals("")) {
                clinic.LogoString = oLogoString;
                clinic.Logo = ImageHelper.Base64ToBitmap(oLogoString);
            } else {
                clinic.Logo = null;
            }
        }
        c.close();

        // Returning here keeps an unknown id from triggering the patient scan and from setting
        // IsAuthorized on a null model.
        if(clinic == null){
            return clinic;
        }

        clinic.IsAuthorized = false;
        // проверка, был ли авторизован пользователь
        List<UserDataModel> users = ReadPatientsAtClinicId(clinic.getClinicId());
        if (users != null)
            for(UserDataModel user : users)
                if (user.isLastSelected()) {
                    clinic.IsAuthorized = true;
                    break;
                }

        return clinic;
    }

    /**
     * Lists all branches of one clinic, in table order. An empty list means the clinic has no
     * stored branches.
     */
    public List<BranchDataModel> ReadClinicBranches(int clinic_id) {
        List<BranchDataModel> branches = new ArrayList<>();

        String[] columns = {"_id", "clinic_id", "address", "name", "phone", "town", "description", "email", "working_period", "latitude", "longitude"};

        String[] selectionArgs = { "" + clinic_id };

        SQLiteDatabase database=this.getReadableDatabase();
        String selection = "clinic_id=?";

        Cursor cursor = database.query("BRANCH", columns, selection, selectionArgs, null, null, null);

        while (cursor.moveToNext()) {
            BranchDataModel branchdatamodel = new BranchDataModel();

            int oID = cursor.getInt(0);
            int oClinicId = cursor.getInt(1);
            String oAddress= cursor.getString(2);
            String oName= cursor.getString(3);
            String oPhone = cursor.getString(4);
            String oTown = cursor.getString(5);
            String oDescription = cursor.getString(6);
            String oEmail = cursor.getString(7);
            String oWorkingPeriod = cursor.getString(8);
            double oLatitude = cursor.getDouble(9);
            double oLongitude = cursor.getDouble(10);

            branchdatamodel.branchId = oID;
            // medorgId is taken from the argument rather than the stored clinic_id. The WHERE
            // clause makes the two equal.
            branchdatamodel.medorgId = clinic_id;
            branchdatamodel.name = oName;
            branchdatamodel.address = oAddress;
            branchdatamodel.phone = oPhone;
            branchdatamodel.town = oTown;
            branchdatamodel.description = oDescription;
            branchdatamodel.email = oEmail;
            branchdatamodel.working_period = oWorkingPeriod;
            branchdatamodel.latitude = oLatitude;
            branchdatamodel.longitude = oLongitude;

            branches.add(branchdatamodel);
        }
        cursor.close();


        return branches;
    }

    /**
     * Returns a new BranchDataModel whether or not a row matches. When nothing matches, the model
     * keeps its constructor defaults, so callers cannot tell a missing branch from the return
     * value being null.
     */
    public BranchDataModel ReadClinicBranch(int medorg_id, int branch_id) {
        BranchDataModel branchdatamodel=new BranchDataModel();

        String[] columns = {"_id", "clinic_id", "address", "name", "phone", "town", "description", "email", "working_period", "latitude", "longitude"};

        String[] selectionArgs = {"" + medorg_id, "" + branch_id};

        SQLiteDatabase database=this.getReadableDatabase();
        String selection = "clinic_id=? AND _id=?";

        Cursor c = database.query("BRANCH", columns, selection, selectionArgs,null,null,null);

        // The pair (clinic_id, _id) is the table's primary key, so at most one row can match and a
        // single moveToNext is enough.
        if (c.moveToNext()) {
            int oId = c.getInt(0);
            int oClinicId = c.getInt(1);
            String oAddress= c.getString(2);
            String oName= c.getString(3);
            String oPhone = c.getString(4);
            String oTown = c.getString(5);
            String oDescription = c.getString(6);
            String oEmail = c.getString(7);
            String oWorkingPeriod = c.getString(8);
            double oLatitude = c.getFloat(9);
            double oLongitude = c.getFloat(10);

            branchdatamodel.branchId = oId;
            branchdatamodel.medorgId = medorg_id;
            branchdatamodel.name = oName;
            branchdatamodel.address = oAddress;
            branchdatamodel.phone = oPhone;
            branchdatamodel.town = oTown;
            branchdatamodel.description = oDescription;
            branchdatamodel.email = oEmail;
            branchdatamodel.working_period = oWorkingPeriod;
            branchdatamodel.latitude = oLatitude;
            branchdatamodel.longitude = oLongitude;
        }
        c.close();

        return branchdatamodel;
    }

    /**
     * Считывает зарегистрированных пациентов в данной клинике
     * @param clinic_id - id клиники
     * @return - список зарегистрированных в данной клинике пациентов
     */
    public synchronized List<Clinic_PatientDataModel> ReadClinic_Patients(int clinic_id) {
        // Returns the raw CLINIC_PATIENT link rows for one clinic. The role column is not read.
        List<Clinic_PatientDataModel> clinicPatientDataModels=new ArrayList<>();

        String[] columns = {"_id", "clinic_id", "patient_id", "barcode"};

        String[] selectionArgs = { "" + clinic_id };

        SQLiteDatabase database=this.getReadableDatabase();
        String selection = "clinic_id=?";

        Cursor cursor = database.query("CLINIC_PATIENT", columns, selection, selectionArgs,null,null,null);

        while (cursor.moveToNext()) {
            Clinic_PatientDataModel clinic_PatientDataModel=new Clinic_PatientDataModel();

            int oId = cursor.getInt(0);
            int oClinicId = cursor.getInt(1);
            int oPatientId = cursor.getInt(2);
            String oBarcode = cursor.getString(3);

            clinic_PatientDataModel.Id=oId;
            clinic_PatientDataModel.ClinicId=oClinicId;
            clinic_PatientDataModel.PatientId=oPatientId;
            clinic_PatientDataModel.Barcode=oBarcode;

            clinicPatientDataModels.add(clinic_PatientDataModel);
        }
        cursor.close();

        return clinicPatientDataModels;
    }

    @Nullable
    public synchronized String getUserBarcode(int clinicId, int patientId) {
        SQLiteDatabase database = this.getReadableDatabase();
        // Returns the barcode the patient has in that clinic. The result is null when the pair is
        // not registered or the stored barcode is NULL.
        Cursor c = database.query("CLINIC_PATIENT", new String[]{"barcode"}, "clinic_id=? AND patient_id=?", new String[]{String.valueOf(clinicId), String.valueOf(patientId)}, null, null, null);
        String result = null;
        if (c.moveToNext())
            result = c.getString(0);
        c.close();
        return result;
    }

    /**
     * Ищет id зарегистрированного в клинике пациента исходя из его штрихкода
     * @param clinicId Id клиники
     * @param barcode Штрихкод зарегистрированного в клинике пациента
     * @return Id зарегистрированного пользователя, если такой штрих-код есть, -1 если такого штрихкода в клинике нет
     */
    public synchronized int getUserIdByBarcode(int clinicId, String barcode) {
        SQLiteDatabase database = this.getReadableDatabase();
        // Takes the first matching link. If several patients shared a barcode in one clinic, only
        // the first row returned would count.
        Cursor c = database.query("CLINIC_PATIENT", new String[]{"patient_id"}, "clinic_id=? AND barcode=?", new String[]{String.valueOf(clinicId), barcode}, null, null, null);
        int result = -1;
        if (c.moveToNext())
            result = c.getInt(0);
        c.close();
        return result;
    }

    public synchronized UserDataModel getUserFromBarcode(int clinicId, String barcode) {
        int userId = getUserIdByBarcode(clinicId, barcode);
        // Only ids above 0 are looked up, so the -1 not-found result from getUserIdByBarcode turns
        // into null. ReadPatient can still return null if the link points at a deleted patient.
        return userId > 0 ? ReadPatient(userId) : null;
    }

    public synchronized boolean isRegisteredInClinic(int clinicId, int patientId) {
        SQLiteDatabase database = this.getReadableDatabase();
        // A single moveToNext answers whether any link row exists for the pair. The cursor is
        // closed before returning.
        Cursor c = database.query("CLINIC_PATIENT", new String[]{"patient_id"}, "clinic_id=? AND patient_id=?", new String[]{String.valueOf(clinicId), String.valueOf(patientId)}, null, null, null);
        boolean result = c.moveToNext();
        c.close();
        return result;
    }
    /**
     * Возвращает список пациентов, зарегистрированных в искомой клинике
     * @param clinic_id - id искомой клиники
     * @return - список пациентов
     */
    public List<UserDataModel> ReadPatientsAtClinicId(int clinic_id){
        // Matches each CLINIC_PATIENT link to the full patient list in memory. Result order
        // follows the link rows, link rows without a PATIENT row are skipped, and a patient linked
        // twice to the clinic appears twice.
        List<UserDataModel> users = new ArrayList<>();

        List<Clinic_PatientDataModel> pats=ReadClinic_Patients(clinic_id);

        List<UserDataModel> userDataModels=ReadPatients();

        // Both lists are read up front, so the nested loop does its matching entirely in memory.
        for (Clinic_PatientDataModel pat:pats) {
            SLogger.i(TAG, "=====================В клинике " + pat.ClinicId);

            for (UserDataModel user:userDataModels) {
                if(user.PatientId == pat.PatientId) {
                    SLogger.i(TAG, "---------------------" + user.toString());

                    users.add(user);
                }
            }
        }

        return users;
    }

    /**
     * Clears last_selected on every patient, then sets it on the requested one. These are separate
     * updates outside a transaction, so a failure midway can leave no patient selected.
     */
    public boolean SelectUser(int patient_id){
        try{
            List<UserDataModel> users = ReadPatients();

            for(UserDataModel u: users){
                setUserSelection(u.PatientId, false);
            }

            // A true result only means no exception was thrown. setUserSelection ignores how many
            // rows update matched, so an unknown patient_id still reports true while every patient
            // is left deselected.
            if(setUserSelection(patient_id, true))
            {
                return true;
            }
            else
            {
                return false;
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }

    }

    /**
     * Writes 1 or 0 to last_selected for one patient. It returns false only if an exception is
     * thrown, and true even when no row matched.
     */
    public boolean setUserSelection(int patient_id, boolean selection) {
        try {
            ContentValues updateValues = new ContentValues();
            updateValues.put("last_selected", selection?1:0);

            SQLiteDatabase database = this.getWritableDatabase();
            database.update("PATIENT", updateValues, "_id= ?", new String[]{"" + patient_id});
        }catch (Exception e){
            Log.e(TAG, e.toString());
            return false;
        }

        return true;
    }

    /**
     * Updates the clinic row, then merges the given branch list. Listed branches that are already
     * stored are edited, new ones are inserted, and stored branches missing from the list are left
     * in place.
     */
    public void EditClinic(ClinicDataModel clinic) {
        ClinicDataModel clinicBase = ReadClinic(clinic.getClinicId());

        // An unknown clinic id causes nothing to be written, neither the clinic nor any of its
        // branches.
        if (clinicBase == null) {
            return;
        }

        ContentValues updateValues = new ContentValues();
        updateValues.put("description", clinic.getClinicDescription());
        updateValues.put("is_internet_reception", clinic.IsAvailableInetReception ? 1 : 0);
        updateValues.put("logo", clinic.getLogoString());
        updateValues.put("name", clinic.Name);

        SQLiteDatabase database = this.getWritableDatabase();
        database.update("CLINIC", updateValues, "_id= ?", new String[]{"" + clinicBase.getClinicId()});

        // Existing branches are read once, before the loop. Branches inserted during the loop are
        // not in this list, so two list entries with the same ids would both be inserted, and the
        // second insert would then fail on the primary key.
        List<BranchDataModel> clinicBranches = ReadClinicBranches(clinic.getClinicId());

        if (clinic.Branches != null) {
            for (BranchDataModel branch:clinic.Branches) {
                // An entry counts as existing only when both branchId and medorgId match a stored
                // branch. Matching branchId alone under a different clinic is treated as new.
                if (clinicBranches != null && clinicBranches.size()>0) {
                    boolean contains = false;
                    for (BranchDataModel clinicBranch:clinicBranches) {
                        if(clinicBranch.branchId == branch.branchId && clinicBranch.medorgId == branch.medorgId)
                            contains = true;
                    }
                    if (!contains) {
                        AddBranchToClinic(branch, clinicBase.getClinicId());
                    } else {
                        EditBranch(branch);
                    }
                } else {
                    AddBranchToClinic(branch, clinicBase.getClinicId());
                }
            }
        }
    }

    /**
     * Изменение данных пользователя (пациента)
     * @param user
     */
    public void EditPatient(UserDataModel user)
    {
        // Updates names, birthdate, gender and the confirmed flag of an existing patient. The
        // phone column itself is never changed here, and nothing happens when the patient id is
        // unknown.
        UserDataModel userBase= ReadPatient(user.PatientId);
        if (userBase == null)
            return;

        ContentValues updateValues = new ContentValues();
        updateValues.put("birthdate", user.Birthdate);
        // The confirmed flag survives only when the caller marks it confirmed and the phone
        // matches the stored phone. For example, a stored phone of 111 with an incoming phone of
        // 222 writes 0 even when isPhoneConfirmed() returns true.
        updateValues.put("phone_confirmed", user.isPhoneConfirmed() && userBase.Phone.equals(user.Phone) ?1:0);
        updateValues.put("gender", user.Gender);
        updateValues.put("name", user.Name);
        updateValues.put("mName", user.Patronymic);
        updateValues.put("sName", user.Surname);

        SQLiteDatabase database = this.getWritableDatabase();
        database.update("PATIENT", updateValues, "_id= ?", new String[]{"" + userBase.PatientId});
    }

    /**
     * Обновляет данные пациента в БД
     * @param patientId - Id пациента
     * @param user - данные пациента
     */
    public void updatePatient(int patientId, UserDataModel user) {
        // Unlike EditPatient, this does not check that the patient exists. It writes
        // phone_confirmed straight from the model, with no phone comparison.
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("sName", user.Surname);
        updateValues.put("name", user.Name);
        updateValues.put("mName", user.Patronymic);
        updateValues.put("birthdate", user.Birthdate);
        updateValues.put("gender", user.Gender);
        updateValues.put("phone_confirmed", user.isPhoneConfirmed());

        database.update("PATIENT", updateValues, "_id = ?", new String[]{"" + patientId});
    }

    /**
     * Inserts one BRANCH row. The stored clinic_id comes from branch.medorgId, and the clinic_id
     * parameter is not written.
     */
    private void AddBranchToClinic(BranchDataModel branch, int clinic_id) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues insertValues = new ContentValues();
        insertValues.put("name", branch.name);
        insertValues.put("address", branch.address);
        insertValues.put("clinic_id", branch.medorgId);
        insertValues.put("_id", branch.branchId);
        insertValues.put("phone", branch.phone);
        insertValues.put("town", branch.town);
        insertValues.put("description", branch.description);
        insertValues.put("email", branch.email);
        insertValues.put("working_period", branch.working_period);
        insertValues.put("latitude", branch.latitude);
        insertValues.put("longitude", branch.longitude);

        // Because of the (_id, clinic_id) key, a branch already stored under the same pair makes
        // insert return -1, and that result is not checked.
        database.insert("BRANCH", null, insertValues);
    }

    /**
     * Finds the branch by its own branchId and medorgId and rewrites every column, key columns
     * included, with the same values.
     */
    private void EditBranch(BranchDataModel branch) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("town", branch.town);
        updateValues.put("address", branch.address);
        updateValues.put("phone", branch.phone);
        updateValues.put("_id", branch.branchId);
        updateValues.put("clinic_id", branch.medorgId);
        updateValues.put("name", branch.name);
        updateValues.put("description", branch.description);
        updateValues.put("email", branch.email);
        updateValues.put("working_period", branch.working_period);
        updateValues.put("latitude", branch.latitude);
        updateValues.put("longitude", branch.longitude);

        SQLiteDatabase database = this.getWritableDatabase();
        database.update("BRANCH", updateValues, "_id = ? AND clinic_id = ?", new String[]{""+branch.branchId, ""+branch.medorgId});
    }

    /**
     * Inserts the clinic with its external _id, then inserts each attached branch. The branches
     * are not wrapped in a transaction, so a failure partway keeps the clinic and any branches
     * written before it.
     */
    public void AddClinic(ClinicDataModel clinic) {
        SQLiteDatabase database = this.getWritableDatabase();

        ContentValues insertValues = new ContentValues();
        insertValues.put("description", clinic.getClinicDescription());
        insertValues.put("is_internet_reception", clinic.IsAvailableInetReception ? 1 : 0);
        insertValues.put("logo", clinic.getLogoString());
        insertValues.put("name", clinic.Name);
        insertValues.put("_id", clinic.ClinicId);

        // _id is INTEGER PRIMARY KEY, so the returned rowid equals clinic.ClinicId on success and
        // is -1 on failure. Branch rows still take their clinic_id from each branch's medorgId.
        long clinicId = database.insert("CLINIC", null, insertValues);
        if (clinic.Branches != null) {
            if (clinic.Branches.size() > 0) {
                for(BranchDataModel branch:clinic.Branches)
                    AddBranchToClinic(branch, (int)clinicId);
            }
        }
    }

    /**
     * Reads every branch across all clinics, then adds the owning clinic's name, authorization
     * state and logo to each one.
     */
    public List<BranchDataModel> ReadAllBranches(){
        List<BranchDataModel> branches = new ArrayList<>();

        String[] columns = {"_id", "clinic_id", "address", "name", "phone", "town", "description", "email", "working_period", "latitude", "longitude"};

        SQLiteDatabase database=this.getReadableDatabase();
        String selection = null;

        Cursor cursor = database.query("BRANCH", columns, selection, null, null, null, null);

        while (cursor.moveToNext()) {
            BranchDataModel branchdatamodel = new BranchDataModel();

            int oId = cursor.getInt(0);
            int oClinicId = cursor.getInt(1);
            String oAddress= cursor.getString(2);
            String oName= cursor.getString(3);
            String oPhone = cursor.getString(4);
            String oTown = cursor.getString(5);
            String oDescription = cursor.getString(6);
            String oEmail = cursor.getString(7);
            String oWorkingPeriod = cursor.getString(8);
            double oLatitude = cursor.getFloat(9);
            float oLongitude = cursor.getFloat(10);

            branchdatamodel.branchId = oId;
            branchdatamodel.medorgId = oClinicId;
            branchdatamodel.name = oName;
            branchdatamodel.address = oAddress;
            branchdatamodel.phone = oPhone;
            branchdatamodel.town = oTown;
            branchdatamodel.description = oDescription;
            branchdatamodel.email = oEmail;
            branchdatamodel.working_period = oWorkingPeriod;
            branchdatamodel.latitude = oLatitude;
            branchdatamodel.longitude = oLongitude;

            branches.add(branchdatamodel);
        }
        cursor.close();

        // Calls ReadClinic once per branch, and ReadClinic also scans the patients, so the cost
        // grows with the number of branches. Branches whose clinic row is missing keep clinicName
        // and the logo unset.
        for (BranchDataModel branch:branches) {
            ClinicDataModel clinic = ReadClinic(branch.medorgId);
            if (clinic != null) {
                branch.clinicName = clinic.Name;
                branch.isAuthorized = clinic.IsAuthorized;
                branch.SetLogo(mContext, clinic.LogoString);
            }
        }

        return branches;
    }

    /**
     * Looks up a branch by _id alone. Because the key also includes clinic_id, several clinics can
     * match, and the loop keeps the last row returned. With no match, the model keeps its
     * defaults.
     */
    public BranchDataModel ReadBranch(int branch_id) {
        BranchDataModel branchdatamodel = new BranchDataModel();

        String[] columns = {"_id", "clinic_id", "address", "name", "phone", "town", "description", "email", "working_period", "latitude", "longitude"};

        SQLiteDatabase database=this.getReadableDatabase();
        String selection = "_id=?";

        Cursor c = database.query("BRANCH", columns, selection, new String[] {"" + branch_id}, null, null, null);

        while (c.moveToNext()) {
            int oId = c.getInt(0);
            int oClinicId = c.getInt(1);
            String oAddress= c.getString(2);
            String oName= c.getString(3);
            String oPhone = c.getString(4);
            String oTown = c.getString(5);
            String oDescription = c.getString(6);
            String oEmail = c.getString(7);
            String oWorkingPeriod = c.getString(8);
            double oLatitude = c.getFloat(9);
            double oLongitude = c.getFloat(10);


            branchdatamodel.branchId = oId;
            branchdatamodel.medorgId = oClinicId;
            branchdatamodel.name = oName;
            branchdatamodel.address = oAddress;
            branchdatamodel.phone = oPhone;
            branchdatamodel.town = oTown;
            branchdatamodel.description = oDescription;
            branchdatamodel.email = oEmail;
            branchdatamodel.working_period = oWorkingPeriod;
            branchdatamodel.latitude = oLatitude;
            branchdatamodel.longitude = oLongitude;
        }
        c.close();

        return branchdatamodel;
    }

    /**
     * Loads the clinic that owns the branch. Unlike ReadClinic, it does not compute IsAuthorized,
     * and it returns an empty ClinicDataModel rather than null when no clinic row matches.
     */
    public ClinicDataModel ReadClinicAtBranchId(int branchId){
        Log.e(TAG, "ReadClinicAtBranchId!!!!!!! branchId = " + branchId);
        BranchDataModel branchDataModel=ReadBranch(branchId);
        if(branchDataModel==null){
            return new ClinicDataModel();
        }
        else{
            ClinicDataModel clinic_temp= new ClinicDataModel();

            String[] columns = {"_id", "name", "description", "logo", "is_internet_reception"};

            SQLiteDatabase database = this.getReadableDatabase();
            String selection = "_id=?";

            String[] selectionArgs = { "" + branchDataModel.medorgId };

            Cursor c = database.query("CLINIC", columns, selection, selectionArgs, null, null, null);

            while (c.moveToNext()) {
                int oID = c.getInt(0);
                String oName= c.getString(1);
                String oDescription = c.getString(2);
                String oLogoString = c.getString(3);
                String oIsInternetReception = c.getString(4);

                clinic_temp.ClinicId = oID;
                clinic_temp.Name = oName;
                clinic_temp.setClinicDescription(oDescription);

                if(oLogoString!=null && !oLogoString.equals("")) {
                    clinic_temp.LogoString = oLogoString;
                    clinic_temp.Logo = ImageHelper.Base64ToBitmap(oLogoString);
                } else {
                    clinic_temp.Logo = null;
                }

                clinic_temp.setAvailableInetReception(Integer.parseInt(oIsInternetReception));
            }
            c.close();

            return clinic_temp;
        }
    }

    /**
     * Добавляет пользователя (пациента) в БД
     * @param user
     * @return - в случае успеха возвращает измененную модель пользователя с новым PatientId, в случае неудачи возвращает null
     */
    public UserDataModel AddPatient(UserDataModel user){
        // Inserts a new patient and returns the same model object with PatientId set to the new
        // rowid. It returns null when insert reports -1, and last_selected starts at its default
        // of 0.
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues insertValues = new ContentValues();
        insertValues.put("sName", user.Surname);
        insertValues.put("name", user.Name);
        insertValues.put("mName", user.Patronymic);
        insertValues.put("birthdate", user.Birthdate);
        insertValues.put("gender", user.Gender);
        insertValues.put("phone_confirmed", user.isPhoneConfirmed());
        insertValues.put("phone", user.Phone);
        insertValues.put("role", user.Role);

        long patientId = database.insert("PATIENT", null, insertValues);

        if (patientId != -1)
        {
            // The long rowid is narrowed to int through its decimal text. An id above
            // Integer.MAX_VALUE would throw here.
            user.PatientId = Integer.parseInt("" + patientId);
            SLogger.i(TAG, "Добавлен пользователь в систему. " + user.toString());
            return user;
        } else {
            SLogger.i(TAG, "Не удалось добавить пользователя (пациента)");
            return null;
        }
    }

    /**
     * Вносит запись о том, что пользователь зарегистрирован в клинике
     * @param patientId - Id пользователя
     * @param clinicId - Id Клиники
     * @param barcode - штрихкод пользователя в клинике
     */
    public void AddPatientInClinic(int patientId, int clinicId, String barcode, boolean isNew) {
        // Adds one clinic registration with its barcode. The result is only logged, so callers do
        // not learn whether the insert failed.
        SQLiteDatabase database = this.getWritableDatabase();

        ContentValues insertValues = new ContentValues();
        insertValues.put("clinic_id", clinicId);
        insertValues.put("patient_id", patientId);
        insertValues.put("barcode", barcode);

        long clinic_patient_id=database.insert("CLINIC_PATIENT",null,insertValues);

        // insert returns -1 on failure. 0 is also treated as failure, which an AUTOINCREMENT key
        // never produces, since it starts at 1.
        if(clinic_patient_id==-1 || clinic_patient_id==0){
            SLogger.i(TAG, "Не удалось добавить пользователя (пациента) к клинике");
        } else {
            SLogger.i(TAG, "Добавлена запись в БД о авторизации пользователя в клинике (" + clinic_patient_id + ")Id пациента: " + patientId + " Id клиники: " + clinicId);
        }
    }

    /**
     * Finds a patient by exact phone text alone. If several patients share a phone, the loop keeps
     * the last row returned, and it returns null when none match.
     */
    public UserDataModel FindPatient(UserDataModel user){
        String[] columns = {"_id", "name", "sName", "mName", "gender", "last_selected", "phone", "birthdate", "phone_confirmed", "role"};

        SQLiteDatabase database = this.getReadableDatabase();
        String selection = "phone=? ";

        String[] selectionArgs = { user.Phone };

        Cursor c = database.query("PATIENT", columns, selection, selectionArgs, null, null, null);

        UserDataModel newuser = null;

        while (c.moveToNext()) {
            int oPatientId = c.getInt(0);
            String oName= c.getString(1);
            String oSurname = c.getString(2);
            String oPatronymic = c.getString(3);
            String oGender = c.getString(4);
            Boolean oLastSelected = (c.getInt(5)>0);
            String oPhone = c.getString(6);
            String oBirthdate = c.getString(7);
            Boolean oIsPhoneConfirmed = (c.getInt(8)>0);
            Integer role = c.getInt(9);

            newuser = new UserDataModel(oPatientId, oPhone, oName,oSurname, oPatronymic, oBirthdate, oGender, oIsPhoneConfirmed,oLastSelected,role);
        }
        c.close();

        return newuser;
    }

    /**
     * Reports true only when exactly one PATIENT row was updated, so an unknown id gives false.
     */
    public synchronized boolean setPatientRole(int patientId, int patientRole) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("role", patientRole);

        return database.update("PATIENT", values, "_id=?", new String[] { String.valueOf(patientId) }) == 1;
    }

    /**
     * Returns the new rowid, -1 when the insert fails, or 0 for a null argument. Callers that only
     * check for a positive value therefore treat all three non-success cases alike.
     */
    public synchronized long AddNotification(NotificationApp notificationApp)
    {
        if (notificationApp == null) return 0;

        // A notification that is already shown never asks for a push. For example, isShown true
        // with isNeedPush true stores is_need_push 0.
        int is_need_push = (!notificationApp.isShown && notificationApp.isNeedPush) ?1:0;
        int is_shown = notificationApp.isShown?1:0;
        int is_image_exist = notificationApp.isImageExist?1:0;

        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues insertValues = new ContentValues();
        // clinic_id is written only for positive ids. The column is NOT NULL without a default, so
        // a notification with clinicId 0 fails to insert and the method returns -1.
        if(notificationApp.clinicId > 0) {
            insertValues.put("clinic_id", notificationApp.clinicId);
        }
        insertValues.put("title", notificationApp.title);
        insertValues.put("content", notificationApp.content);
        insertValues.put("date_start", notificationApp.dateStart);
        insertValues.put("date_end", notificationApp.dateEnd);
        insertValues.put("is_need_push", is_need_push);
        insertValues.put("is_shown", is_shown);
        insertValues.put("image_exists", is_image_exist);
        // Stored as type.toString(), which the readers pass back to NotificationType.valueOf. The
        // two must produce the same text for each constant.
        insertValues.put("notification_type", notificationApp.type.toString());
        insertValues.put("object_type", notificationApp.objectType);
        insertValues.put("object_id", notificationApp.objectId);
        insertValues.put("user_barcode", notificationApp.userBarcode);
        insertValues.put("allowRecord", notificationApp.allowRecord);
        insertValues.put("recordObjectType", notificationApp.recordObjectType);
        insertValues.put("recordObjectID", notificationApp.recordObjectID);

        if (notificationApp.memorandumValue != null) {
            insertValues.put("memorandum", notificationApp.memorandumValue);
        }
        // remote_id is left NULL for non-positive ids. NotAddedRemoteMessageIDs and
        // ReadNotificationsAtRemoteMessageId can then never match such rows.
        if(notificationApp.remoteMessageId > 0)
            insertValues.put("remote_id", notificationApp.remoteMessageId);

        long notificationId=database.insert("NOTIFICATION",null,insertValues);

        if(notificationId==-1 || notificationId==0){
            SLogger.i(TAG, "Не удалось добавить уведомление");
        } else {
            SLogger.i(TAG, "Добавлена запись в БД о новом уведомлении (" + notificationId + ")");
        }

        return notificationId;
    }

    /**
     * Counts notifications with is_shown = 0, which covers all rows never marked as shown.
     */
    public synchronized int getUnreadNotificationsCount() {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor c = database.query("NOTIFICATION", new String[] {"count(_id)"}, "is_shown=?", new String[] {"0"}, null, null, null);
        int result = 0;
        if (c.moveToNext())
            result = c.getInt(0);
        c.close();
        return result;
    }

    /**
     * Возвращает новые уведомления (из списка уведомлений по remote_id), которых еще нет в базе
     */
    public synchronized List<Integer> NotAddedRemoteMessageIDs(List<Integer> notifications){
        // A null or empty input gives a new empty list rather than the argument itself.
        if(notifications==null || notifications.size()==0){
           return new ArrayList<>();
        }
        else {
            // Works on a copy, so the caller's list is not changed. Example: input [5, 7, 9] with
            // a stored row whose remote_id is 7 returns [5, 9].
            List<Integer> notifications_new=new ArrayList<>(notifications);

            String[] columns = {"_id", "remote_id"};

            SQLiteDatabase database = this.getReadableDatabase();

            for (Integer notificationID : notifications) {
                String selection = "remote_id=?";

                String[] selectionArgs = { notificationID + "" };

                Cursor c = database.query("NOTIFICATION", columns, selection, selectionArgs, null, null, null);

                while (c.moveToNext()) {
                    int oNotificationID = c.getInt(0);
                    int oRemoteID = c.getInt(1);

                    // убираем из списка уведомления, которые уже есть в БД
                    if (notifications_new.contains(oRemoteID)) {
                        // The cast picks remove(Object), so the value itself is removed rather
                        // than the element at that index. Only the first equal entry is removed
                        // per matching row.
                        notifications_new.remove((Integer) oRemoteID);
                    }
                }
                c.close();
            }

            return  notifications_new;
        }
    }

    /**
     * Finds the first notification with this object_id and loads it in full through
     * ReadNotification. It returns null when none exists, since AUTOINCREMENT ids start at 1.
     */
    public synchronized NotificationApp getNotificationByObjectId(String objectId) {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor c = database.query("NOTIFICATION", new String[]{"_id"}, "object_id=?", new String[]{objectId}, null, null, null);
        int id = -1;
        if (c.moveToNext()) {
            id = c.getInt(0);
        }
        c.close();
        return id > 0 ? ReadNotification(id) : null;
    }

    /**
     * Считывает данные уведомлений по RemoteMessageId
     */
    public synchronized List<NotificationApp> ReadNotificationsAtRemoteMessageId(int remoteMessageId){
        // Returns every notification carrying this remote id, without image data. Each row's
        // stored type text must be a valid NotificationType name, or valueOf throws.
        List<NotificationApp> notificationApps=new ArrayList<>();

        String[] columns = {"_id", "clinic_id", "date_start", "date_end", "title", "content", "notification_type", "is_need_push", "is_shown", "memorandum", "remote_id", "object_type", "object_id", "user_barcode", "allowRecord", "recordObjectType", "recordObjectID"};

        SQLiteDatabase database=this.getReadableDatabase();
        String selection = "remote_id=?";

        Cursor cursor = database.query("NOTIFICATION", columns, selection, new String[] { remoteMessageId + "" }, null, null, null);

        while (cursor.moveToNext()) {
            NotificationApp notificationApp=new NotificationApp();

            int oId = cursor.getInt(0);
            int oClinicId = cursor.getInt(1);
            String oDateStart= cursor.getString(2);
            String oDateEnd= cursor.getString(3);
            String oTitle = cursor.getString(4);
            String oContent = cursor.getString(5);
            String oType = cursor.getString(6);
            int oIsNeedPush = cursor.getInt(7);
            int oIsIsShown = cursor.getInt(8);
            String oMemorandum = cursor.getString(9);
            int oRemoteMessageId = cursor.getInt(10);
            int oObjectType = cursor.getInt(11);
            String oObjectId = cursor.getString(12);
            String oUserBarcode = cursor.getString(13);
            int oAllowRecord = cursor.getInt(14);
            int oRecordObjectType = cursor.getInt(15);
            int oRecordObjectID = cursor.getInt(16);

            // Объект уведомления
            notificationApp.notificationId = oId;
            notificationApp.clinicId=oClinicId;
            notificationApp.dateStart = oDateStart;
            notificationApp.dateEnd = oDateEnd;
            notificationApp.title = oTitle;
            notificationApp.content=oContent;
            notificationApp.type = NotificationType.valueOf(oType);
            notificationApp.isNeedPush=((oIsNeedPush>0));
            notificationApp.isShown=((oIsIsShown>0));
            notificationApp.memorandumValue=(oMemorandum);
            notificationApp.remoteMessageId = oRemoteMessageId;
            notificationApp.objectType = oObjectType;
            notificationApp.objectId = oObjectId;
            notificationApp.userBarcode = oUserBarcode;
            notificationApp.allowRecord = oAllowRecord > 0;
            notificationApp.recordObjectType = oRecordObjectType;
            notificationApp.recordObjectID = oRecordObjectID;

            notificationApps.add(notificationApp);
        }
        cursor.close();

        return notificationApps;
    }

    /**
     * Unlike the list readers, this also loads the stored image text and the image_exists flag.
     */
    public synchronized NotificationApp ReadNotification(int notification_id)
    {
        String[] columns = {"_id", "clinic_id", "date_start", "date_end", "title", "content", "notification_type", "is_need_push", "is_shown", "memorandum", "remote_id", "image_exists", "image", "object_type", "object_id", "user_barcode", "allowRecord", "recordObjectType", "recordObjectID"};

        SQLiteDatabase database=this.getReadableDatabase();
        String selection = "_id=?";

        Cursor c = database.query("NOTIFICATION", columns, selection, new String[] { notification_id + "" }, null, null, null);

        // The model is created before the query, so an unknown id returns an empty NotificationApp
        // rather than null.
        NotificationApp notificationApp=new NotificationApp();

        while (c.moveToNext()) {
            int oId = c.getInt(0);
            int oClinicId = c.getInt(1);
            String oDateStart= c.getString(2);
            String oDateEnd= c.getString(3);
            String oTitle = c.getString(4);
            String oContent = c.getString(5);
            String oType = c.getString(6);
            int oIsNeedPush = c.getInt(7);
            int oIsIsShown = c.getInt(8);
            String oMemorandum = c.getString(9);
            int oRemoteMessageId = c.getInt(10);
            int oIsImageExists = c.getInt(11);
            String oImage = c.getString(12);
            int oObjectType = c.getInt(13);
            String oObjectId = c.getString(14);
            String oUserBarcode = c.getString(15);
            int oAllowRecord = c.getInt(16);
            int oRecordObjectType = c.getInt(17);
            int oRecordObjectID = c.getInt(18);


            // Объект уведомления
            notificationApp.notificationId = oId;
            notificationApp.clinicId=oClinicId;
            notificationApp.dateStart = oDateStart;
            notificationApp.dateEnd = oDateEnd;
            notificationApp.title = oTitle;
            notificationApp.content=oContent;
            notificationApp.type = NotificationType.valueOf(oType);
            notificationApp.isNeedPush=(oIsNeedPush>0);
            notificationApp.isShown=(oIsIsShown>0);
            notificationApp.memorandumValue=(oMemorandum);
            notificationApp.remoteMessageId = oRemoteMessageId;
            notificationApp.image = oImage;
            notificationApp.isImageExist = oIsImageExists != 0;
            notificationApp.objectType = oObjectType;
            notificationApp.objectId = oObjectId;
            notificationApp.userBarcode = oUserBarcode;
            notificationApp.allowRecord = oAllowRecord > 0;
            notificationApp.recordObjectType = oRecordObjectType;
            notificationApp.recordObjectID = oRecordObjectID;
        }
        c.close();

        return notificationApp;
    }

    /**
     * Deletes by local _id. A missing id simply affects no rows.
     */
    public synchronized void DeleteNotification(int notificationId) {
        SLogger.i(TAG, "DeleteNotification(notificationId = " + notificationId + "). ");

        SQLiteDatabase database = this.getWritableDatabase();
        database.delete("NOTIFICATION", "_id = ?", new String[] { "" + notificationId});
    }

    /**
     * Reads every notification with the image_exists flag but not the image text. ReadNotification
     * must be used to get the image itself.
     */
    public synchronized List<NotificationApp> ReadAllNotifications()
    {
        List<NotificationApp> notificationApps=new ArrayList<>();
        String[] columns = {"_id", "clinic_id", "date_start", "date_end", "title", "content", "notification_type", "is_need_push", "is_shown", "memorandum", "remote_id", "object_type", "object_id", "user_barcode", "allowRecord", "recordObjectType", "recordObjectID", "image_exists"};

        SQLiteDatabase database=null;

        // If the database cannot be opened, the error is logged and an empty list is returned
        // instead of an exception.
        try {
            database=this.getReadableDatabase();
        }
        catch (Exception e){
            SLogger.e(TAG, e.getMessage());
            return new ArrayList<NotificationApp>();
        }
        String selection = null;

        Cursor c = database.query("NOTIFICATION", columns, selection, null, null, null, null);

        while (c.moveToNext()) {
            NotificationApp notificationApp=new NotificationApp();

            int oId = c.getInt(0);
            int oClinicId = c.getInt(1);
            String oDateStart= c.getString(2);
            String oDateEnd= c.getString(3);
            String oTitle = c.getString(4);
            String oContent = c.getString(5);
            String oType = c.getString(6);
            int oIsNeedPush = c.getInt(7);
            int oIsIsShown = c.getInt(8);
            String oMemorandum = c.getString(9);
            int oRemoteMessageId = c.getInt(10);
            int oObjectType = c.getInt(11);
            String oObjectId = c.getString(12);
            String oUserBarcode = c.getString(13);
            int oAllowRecord = c.getInt(14);
            int oRecordObjectType = c.getInt(15);
            int oRecordObjectID = c.getInt(16);
            int oNotificationImage = c.getInt(17);

            // Объект уведомления
            notificationApp.notificationId = oId;
            notificationApp.clinicId=oClinicId;
            notificationApp.dateStart = oDateStart;
            notificationApp.dateEnd = oDateEnd;
            notificationApp.title = oTitle;
            notificationApp.content=oContent;
            notificationApp.type = NotificationType.valueOf(oType);
            notificationApp.isNeedPush=(oIsNeedPush>0);
            notificationApp.isShown=(oIsIsShown>0);
            notificationApp.isImageExist=oNotificationImage > 0;
            notificationApp.memorandumValue=(oMemorandum);
            notificationApp.remoteMessageId = oRemoteMessageId;
            notificationApp.objectType = oObjectType;
            notificationApp.objectId = oObjectId;
            notificationApp.userBarcode = oUserBarcode;
            notificationApp.allowRecord = oAllowRecord > 0;
            notificationApp.recordObjectType = oRecordObjectType;
            notificationApp.recordObjectID = oRecordObjectID;

            notificationApps.add(notificationApp);
        }
        c.close();

        return notificationApps;
    }

    /**
     * Updates every row with this remote id. ReadNotificationsAtRemoteMessageId shows that more
     * than one row can share it.
     */
    public synchronized void setNotificationIsShownByRemoteId(int remoteMessageId, boolean isShown) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("is_shown", isShown?1:0);

        SQLiteDatabase database = this.getWritableDatabase();
        database.update("NOTIFICATION", updateValues, "remote_id= ?", new String[]{String.valueOf(remoteMessageId)});
    }

    /**
     * Changes only the shown flag of one notification. is_need_push is left as it is, unlike at
     * insert time.
     */
    public synchronized void EditNotificationIsShown(int notification_id, boolean isShown){
        ContentValues updateValues = new ContentValues();
        updateValues.put("is_shown", isShown?1:0);

        SQLiteDatabase database = this.getWritableDatabase();
        database.update("NOTIFICATION", updateValues, "_id= ?", new String[]{"" + notification_id});
    }

    public synchronized void EditNotificationImage(int notification_id, String image){
        ContentValues updateValues = new ContentValues();

        // A null or empty image clears both columns, writing an empty string and flag 0. Otherwise
        // the text is stored and the flag is set to 1, so the two columns stay consistent.
        if (TextUtils.isEmpty(image)) {
            updateValues.put("image_exists", 0);
            updateValues.put("image", "");
        } else {
            updateValues.put("image", image);
            updateValues.put("image_exists", 1);
        }

        SQLiteDatabase database = this.getWritableDatabase();
        database.update("NOTIFICATION", updateValues, "_id= ?", new String[]{"" + notification_id});
    }

    /**
     * Sets the push flag regardless of is_shown. The rule applied at insert, no push for shown
     * items, is not enforced here.
     */
    public synchronized void EditNotificationIsNeadPush(int notification_id, boolean isNeedPush){
        ContentValues updateValues = new ContentValues();
        updateValues.put("is_need_push", isNeedPush?1:0);

        SQLiteDatabase database = this.getWritableDatabase();
        database.update("NOTIFICATION", updateValues, "_id= ?", new String[]{"" + notification_id});
    }

    /**
     * Reads every authentication record, mapping only the value 1 to true for the finished and
     * success flags.
     */
    public synchronized List<AuthenticationDataModel> ReadAllAuthenticationData()
    {
        List<AuthenticationDataModel> authenticationDataModels=new ArrayList<>();
        String[] columns = {"_id", "clinic_id", "patient_id", "date_time", "is_finished", "is_success", "source", "action_guid", "patient_phone", "message"};
        SQLiteDatabase database=this.getReadableDatabase();

        String selection = null;

        Cursor c = database.query("AUTHENTICATION_INFORMATION", columns, selection, null, null, null, null);

        while (c.moveToNext()) {
            AuthenticationDataModel authenticationDataModel=new AuthenticationDataModel();

            int oId = c.getInt(0);
            int oClinicId = c.getInt(1);
            int oPatientId = c.getInt(2);
            String oDateTime= c.getString(3);
            int oIsFinished = c.getInt(4);
            int oIsSuccess = c.getInt(5);
            String oSource = c.getString(6);
            String oActionGUID = c.getString(7);
            String oPatientPhone = c.getString(8);
            String oMessage = c.getString(9);

            authenticationDataModel.id = oId;
            authenticationDataModel.clinicId = oClinicId;
            authenticationDataModel.patientId = oPatientId;
            authenticationDataModel.datetime = oDateTime;
            authenticationDataModel.actionGUID = oActionGUID;
            if (oIsFinished == 1) {
                authenticationDataModel.isFinished = true;
            } else {
                authenticationDataModel.isFinished = false;
            }
            if (oIsSuccess == 1) {
                authenticationDataModel.isSuccess = true;
            } else {
                authenticationDataModel.isSuccess = false;
            }
            authenticationDataModel.source = oSource;
            authenticationDataModel.phone = oPatientPhone;
            authenticationDataModel.message = oMessage;

            authenticationDataModels.add(authenticationDataModel);
        }
        c.close();

        return authenticationDataModels;
    }

    /**
     * Вносит запись в БД о том, что удалась или не удалась авторизация пользователя
     * @param source - Источник данных - приложение либо сайт
     * @param patientId - Id пациента
     * @param clinicId - Id клиники
     * @param patientPhone - телефон авторизуемого пользователя
     * @param isFinished - признак окончания обработки авторизации
     * @param isSuccess - результат авторизации - если произошла ошибка, то false, иначе true
     * @param actionGUID - GUID не выполненного в результате ошибки действия авторизации
     * @param message - сообщение в случае ошибки (если isSuccess == false). Если isSuccess == true, то можно ставить null
     */
    public synchronized void AddAuthenticationInformation(String source, int patientId, int clinicId, String patientPhone, boolean isFinished, boolean isSuccess, String actionGUID, String message) {
        // A success first removes every earlier record for this clinic and patient pair, so at
        // most one row per pair remains after a successful attempt. Failed attempts add rows
        // without removing any.
        if (isSuccess) {
            DeleteAuthenticationInformation(clinicId, patientId);
        }
        SQLiteDatabase database;

        try {
            database = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return;
        }

        DateTimeHelper dateTimeHelper=new DateTimeHelper();

        ContentValues insertValues = new ContentValues();
        // clinic_id and patient_id are written only when both ids are positive. Both columns are
        // NOT NULL, so a record without them fails to insert, which the code only logs.
        if(clinicId > 0 && patientId > 0) {
            insertValues.put("clinic_id", clinicId);
            insertValues.put("patient_id", patientId);
        }
        insertValues.put("source", source);
        insertValues.put("patient_phone", patientPhone);
        // The timestamp text is whatever DateTimeHelper's toString gives for a new instance, taken
        // at the moment of the call.
        insertValues.put("date_time", dateTimeHelper.toString());
        insertValues.put("is_finished", isFinished ? 1 : 0);
        insertValues.put("is_success", isSuccess ? 1 : 0);
        insertValues.put("action_guid", actionGUID);
        insertValues.put("message", message);

        long id=database.insert("AUTHENTICATION_INFORMATION",null,insertValues);

        if(id==-1 || id==0){
            SLogger.i(TAG, "Не удалось добавить AUTHENTICATION_INFORMATION");
        } else {
            SLogger.i(TAG, "Добавлена запись в БД AUTHENTICATION_INFORMATION (" + id + ") " + actionGUID);
        }
    }

    /**
     * Редактирует информацию об авторизации пользователя
     * @param clinicId - Id клиники
     * @param patientId - Id пользователя
     * @param isFinished - признак окончания обработки авторизации
     * @param isSuccess - выполнена ли авторизация успешно (только актуально, если isFinished=true
     * @param message - сообщение
     */
    public synchronized void EditAuthenticationInformationAt(int clinicId, int patientId, boolean isFinished, boolean isSuccess, String message){

        ContentValues updateValues = new ContentValues();
        updateValues.put("is_finished", isFinished?1:0);
        updateValues.put("is_success", isSuccess?1:0);
        updateValues.put("message", message);

        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "Принудительное сохранение пустого сообщения при редактировании информации об авторизации");
        }

        // Updates every record of the pair at once. The number of changed rows is only logged, so
        // zero matches are not reported to the caller.
        int count = getWritableDatabase().update("AUTHENTICATION_INFORMATION", updateValues, "clinic_id= ? AND patient_id = ?", new String[]{""+ clinicId, ""+ patientId});

        SLogger.i(TAG, "EditAuthenticationInformationAt(clinicId = " + clinicId + ", patientId = " + patientId + "). isFinished = " + isFinished + " Сообщение: " + message + "  Изменено строк:" + count);
    }

    /**
     * Removes all authentication records of the pair, finished or not.
     */
    public synchronized void DeleteAuthenticationInformation(int clinicId, int patientId) {
        SLogger.i(TAG, "DeleteAuthenticationInformation(clinicId = " + clinicId + ", patientId = " + patientId + "). ");

        getWritableDatabase().delete("AUTHENTICATION_INFORMATION", "clinic_id= ? AND patient_id = ?", new String[]{""+ clinicId, ""+ patientId});
    }

    /**
     * Deletes the PATIENT row by id. Whether the linked rows declared with ON DELETE CASCADE also
     * go depends on SQLite foreign-key enforcement for the connection.
     */
    public synchronized void DeletePatientData(int patientId){
        SLogger.i(TAG, "DeletePatientData(patientId = " + patientId + "). ");
        getWritableDatabase().delete("PATIENT", "_id = ?", new String[]{""+ patientId});
    }

    /**
     * Same mapping as ReadAllAuthenticationData, limited to one clinic and patient pair, and it
     * logs how many records were found.
     */
    public synchronized List<AuthenticationDataModel> ReadAuthenticationInformationAt(int clinicId, int patientId) {
        List<AuthenticationDataModel> authenticationDataModels=new ArrayList<>();
        String[] columns = {"_id", "clinic_id", "patient_id", "date_time", "is_finished", "is_success", "source", "action_guid", "patient_phone", "message"};
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = "clinic_id=? AND patient_id =? ";
        String[] selectionArgs = {"" + clinicId, "" + patientId };
        Cursor cursor = db.query("AUTHENTICATION_INFORMATION", columns, selection, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            AuthenticationDataModel authenticationDataModel=new AuthenticationDataModel();

            int oId = cursor.getInt(0);
            int oClinicId = cursor.getInt(1);
            int oPatientId = cursor.getInt(2);
            String oDateTime= cursor.getString(3);
            int oIsFinished = cursor.getInt(4);
            int oIsSuccess = cursor.getInt(5);
            String oSource = cursor.getString(6);
            String oActionGUID = cursor.getString(7);
            String oPatientPhone = cursor.getString(8);
            String oMessage = cursor.getString(9);

            authenticationDataModel.id = oId;
            authenticationDataModel.clinicId = oClinicId;
            authenticationDataModel.patientId = oPatientId;
            authenticationDataModel.datetime = oDateTime;
            authenticationDataModel.actionGUID = oActionGUID;
            if (oIsFinished == 1) {
                authenticationDataModel.isFinished = true;
            } else {
                authenticationDataModel.isFinished = false;
            }
            if (oIsSuccess == 1) {
                authenticationDataModel.isSuccess = true;
            } else {
                authenticationDataModel.isSuccess = false;
            }
            authenticationDataModel.source = oSource;
            authenticationDataModel.phone = oPatientPhone;
            authenticationDataModel.message = oMessage;

            authenticationDataModels.add(authenticationDataModel);
        }
        cursor.close();

        SLogger.i(TAG, "ReadAuthenticationInformationAt(clinicId = " + clinicId + ", patientId = " + patientId + "). Size = " + authenticationDataModels.size());
        return authenticationDataModels;
    }

    /**
     * Ищет врача по идентификатору
     * @param remoteId идентификотор врача
     * @return Список врачей с таким id.
     */
    public synchronized List<WorkerDataModel> findWorker(int remoteId) {
        // Searches by the server-side remote_id. The models carry the local _id in id, and, unlike
        // getWorker, workerId, doctors and branchIDs are left unset.
        synchronized (__lock) {
            String[] columns = {"_id", "clinic_id", "surname", "name", "patronimic", "photo", "description", "specialization", "qualification", "services", "work_with", "work_with_pediatrician_from",
                    "work_with_pediatrician_to", "is_work_with_adult", "is_work_with_pediatrician", "remote_id", "record_prepaid_only"};
            String[] selectionArgs = {"" + remoteId};

            SQLiteDatabase database = this.getReadableDatabase();
            String selection = "remote_id=?";

            Cursor cursor = database.query("WORKER", columns, selection, selectionArgs, null, null, null);
            List<WorkerDataModel> workers = new ArrayList<>();
            while (cursor.moveToNext()) {
                WorkerDataModel workerDataModel = new WorkerDataModel();

                int oId = cursor.getInt(0);
                int oClinicId = cursor.getInt(1);
                String oSurname = cursor.getString(2);
                String oName = cursor.getString(3);
                String oPatronimic = cursor.getString(4);
                String oPhoto = cursor.getString(5);
                String oDescription = cursor.getString(6);
                String oSpecialization = cursor.getString(7);
                String oQualification = cursor.getString(8);
                String oServices = cursor.getString(9);
                String oWorkWith = cursor.getString(10);
                String oWorkWithPediatricianFrom = cursor.getString(11);
                String oWorkWithPediatricianTo = cursor.getString(12);
                int oIsWorkWithAdult = cursor.getInt(13);
                int oIsWorkWithPediatrician = cursor.getInt(14);
                int oRecordPrepaidOnly = cursor.getInt(16);

                workerDataModel.id = oId;
                workerDataModel.medorgId = oClinicId;
                workerDataModel.surname = oSurname;
                workerDataModel.name = oName;
                workerDataModel.patronimic = oPatronimic;
                workerDataModel.photo = oPhoto;
                workerDataModel.description = oDescription;
                workerDataModel.specialization = oSpecialization;
                workerDataModel.qualification = oQualification;
                workerDataModel.services = oServices;
                workerDataModel.workWith = oWorkWith;
                workerDataModel.workWithPediatricianFrom = oWorkWithPediatricianFrom;
                workerDataModel.workWithPediatricianTo = oWorkWithPediatricianTo;
                workerDataModel.workWithAdult = oIsWorkWithAdult > 0;
                workerDataModel.workWithPediatrician = oIsWorkWithPediatrician > 0;
                workerDataModel.recordPrepaidOnly = oRecordPrepaidOnly > 0;

                workers.add(workerDataModel);
            }
            cursor.close();
            return workers;
        }
    }

    public synchronized long addWorker(@NonNull WorkerDataModel worker) {
        synchronized (__lock) {
            // добавляем запись о сотруднике
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues insertValues = new ContentValues();

            insertValues.put("clinic_id", worker.medorgId);
            insertValues.put("surname", worker.surname);
            insertValues.put("name", worker.name);
            insertValues.put("patronimic", worker.patronimic);
            // A null photo is left out, so the column keeps its NULL value.
            if (worker.photo != null) {
                insertValues.put("photo", worker.photo);
            }
            insertValues.put("description", worker.description);
            insertValues.put("specialization", worker.specialization);
            insertValues.put("qualification", worker.qualification);
            insertValues.put("services", worker.services);
            insertValues.put("work_with", worker.workWith);
            insertValues.put("work_with_pediatrician_from", worker.workWithPediatricianFrom);
            insertValues.put("work_with_pediatrician_to", worker.workWithPediatricianTo);
            insertValues.put("is_work_with_adult", worker.workWithAdult);
            insertValues.put("is_work_with_pediatrician", worker.workWithPediatrician);
            insertValues.put("remote_id", worker.workerId);
            insertValues.put("record_prepaid_only", worker.recordPrepaidOnly);

            try {
                SLogger.i(TAG, "DeleteDoctor_Worker(notificationId = " + worker.workerId + "). ");
            } catch (Exception e) {
            }

            // Returns the new local rowid, or -1 on failure. Nothing stops a second row with the
            // same remote_id, which findWorker would then return as a list of two.
            long id = database.insert("WORKER", null, insertValues);

            if (id == -1 || id == 0) {
                SLogger.i(TAG, "Не удалось добавить врача");
            } else {
                SLogger.i(TAG, "Добавлена запись в БД о враче (" + id + ")");
            }
            return id;
        }
    }

    /**
     * Редактирует врача по данным, хранящимся в newWorkerDataModel
     *
     * @param newWorkerDataModel Модель врача с измененными данными, которую нужно записать в БД
     */
    public synchronized void editWorker(@NonNull WorkerDataModel newWorkerDataModel) {
        // Every field except remote_id is rewritten. The row is found by remote_id, equal to
        // newWorkerDataModel.workerId, so all rows sharing that remote id are updated.
        if (newWorkerDataModel == null) return;
        SQLiteDatabase database = this.getWritableDatabase();

        ContentValues updateValues = new ContentValues();
        updateValues.put("clinic_id", newWorkerDataModel.medorgId);
        updateValues.put("surname", newWorkerDataModel.surname);
        updateValues.put("name", newWorkerDataModel.name);
        updateValues.put("patronimic", newWorkerDataModel.patronimic);
        // A null photo leaves the stored photo unchanged rather than clearing it.
        if (newWorkerDataModel.photo != null) {
            updateValues.put("photo", newWorkerDataModel.photo);
        }
        updateValues.put("description", newWorkerDataModel.description);
        updateValues.put("specialization", newWorkerDataModel.specialization);
        updateValues.put("qualification", newWorkerDataModel.qualification);
        updateValues.put("services", newWorkerDataModel.services);
        updateValues.put("work_with", newWorkerDataModel.workWith);
        updateValues.put("work_with_pediatrician_from", newWorkerDataModel.workWithPediatricianFrom);
        updateValues.put("work_with_pediatrician_to", newWorkerDataModel.workWithPediatricianTo);
        updateValues.put("is_work_with_adult", newWorkerDataModel.workWithAdult);
        updateValues.put("is_work_with_pediatrician", newWorkerDataModel.workWithPediatrician);
        updateValues.put("record_prepaid_only", newWorkerDataModel.recordPrepaidOnly);

        database.update("WORKER", updateValues, "remote_id= ?", new String[]{"" + newWorkerDataModel.workerId});
    }

    /**
     * Reads all workers sorted by surname, then loads each worker's doctors and branch ids by
     * remote id. Each worker costs two extra queries.
     */
    public synchronized ArrayList<WorkerDataModel> getWorker() {
        synchronized (__lock) {
            ArrayList<WorkerDataModel> result = new ArrayList<>();
            String[] columns = {"_id", "clinic_id", "surname", "name", "patronimic", "photo", "description", "specialization", "qualification", "services", "work_with", "work_with_pediatrician_from",
                    "work_with_pediatrician_to", "is_work_with_adult", "is_work_with_pediatrician", "remote_id", "record_prepaid_only"};
            SQLiteDatabase database = this.getReadableDatabase();
            Cursor c = database.query("WORKER", columns, null, null, null, null, "surname");
            while (c.moveToNext()) {
                WorkerDataModel workerDataModel = new WorkerDataModel();

                int oId = c.getInt(0);
                int oClinicId = c.getInt(1);
                String oSurname = c.getString(2);
                String oName = c.getString(3);
                String oPatronimic = c.getString(4);
                String oPhoto = c.getString(5);
                String oDescription = c.getString(6);
                String oSpecialization = c.getString(7);
                String oQualification = c.getString(8);
                String oServices = c.getString(9);
                String oWorkWith = c.getString(10);
                String oWorkWithPediatricianFrom = c.getString(11);
                String oWorkWithPediatricianTo = c.getString(12);
                int oIsWorkWithAdult = c.getInt(13);
                int oIsWorkWithPediatrician = c.getInt(14);
                int oRemoteId = c.getInt(15);
                int oRecordPrepaidOnly = c.getInt(16);

                workerDataModel.id = oId;
                workerDataModel.medorgId = oClinicId;
                workerDataModel.surname = oSurname;
                workerDataModel.name = oName;
                workerDataModel.patronimic = oPatronimic;
                workerDataModel.photo = oPhoto;
                workerDataModel.description = oDescription;
                workerDataModel.specialization = oSpecialization;
                workerDataModel.qualification = oQualification;
                workerDataModel.services = oServices;
                workerDataModel.workWith = oWorkWith;
                workerDataModel.workWithPediatricianFrom = oWorkWithPediatricianFrom;
                workerDataModel.workWithPediatricianTo = oWorkWithPediatricianTo;
                workerDataModel.workWithAdult = oIsWorkWithAdult > 0;
                workerDataModel.workWithPediatrician = oIsWorkWithPediatrician > 0;
                workerDataModel.workerId = oRemoteId;
                // The doctor and branch links are keyed by workerId, the remote id, so they must
                // be read after oRemoteId is assigned.
                workerDataModel.doctors = getWorkerDoctor(workerDataModel.workerId);
                workerDataModel.branchIDs = getWorkerBranch(workerDataModel.workerId);
                workerDataModel.recordPrepaidOnly = oRecordPrepaidOnly > 0;
                result.add(workerDataModel);
            }
            c.close();
            return result;
        }
    }

    /**
     * Возвращает id всех сотрудников
     */
    public synchronized HashSet<Integer> getWorkerHashSet() {
        // Collects the remote ids of all workers. The ORDER BY has no effect on the resulting set.
        HashSet<Integer> result = new HashSet<>();
        String[] columns = {"remote_id"};
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor c = database.query("WORKER", columns, null, null, null, null, "surname");
        while (c.moveToNext()) {
            result.add(c.getInt(0));
        }
        c.close();
        return result;
    }

    /**
     * Удаляет сотрудника из БД по id сотрудника
     *
     * @param remoteId id удаляемого сотрудника
     */
    public synchronized void removeWorker(int remoteId) {
        SLogger.i(TAG, "DeleteNotification(notificationId = " + remoteId + "). ");
        SQLiteDatabase database = this.getWritableDatabase();
        // Deletes by remote_id, so every row with that server id goes. WORKER_BRANCH and
        // WORKER_DOCTOR links are not touched here.
        database.delete("WORKER", "remote_id = ?", new String[]{"" + remoteId});
        Log.d(TAG, "remove worker " + remoteId);
    }

    /**
     * Удаляет связи врач_сотрудник. Т.е. удаляет всех врачей для одного сотрудника
     */
    public synchronized void removeWorkerDoctor(int workerId) {
        SLogger.i(TAG, "DeleteNotification(notificationId = " + workerId + "). ");
        SQLiteDatabase database = this.getWritableDatabase();
        // Removes every doctor link of the worker, keyed by remote id.
        database.delete("WORKER_DOCTOR", "worker_id = ?", new String[]{"" + workerId});

    }


    /**
     * Добавляет информацию о том, что сотрудник workerId работает в клинике branchId.
     *
     * @param workerId Идентификатор сотрудника для добавления.
     * @param branchId Идентификатор клиники для добавления сотрудника.
     */
    public synchronized long addWorkerBranch(int workerId, int branchId) {
        // Returns -1 without writing when the link already exists. Otherwise it returns the insert
        // result. findWorkerBranch runs while this instance's monitor is held, so no other
        // synchronized call on the same instance can add the pair in between.
        if (findWorkerBranch(workerId, branchId))
            return -1;
        synchronized (__lock) {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues insertValues = new ContentValues();
            insertValues.put("worker_id", workerId);
            insertValues.put("branch_id", branchId);
            return database.insert("WORKER_BRANCH", null, insertValues);
        }
    }

    /**
     * Удаляет информацию о том, что сотрудник работает в одном либо нескольких клиниках.
     *
     * @param workerId Идентификатор сотрудника, для которого надо удалить все клиники.
     */
    public synchronized void removeWorkerBranch(int workerId) {
        synchronized (__lock) {
            SQLiteDatabase database = this.getWritableDatabase();
            // Removes every branch link of the worker at once.
            database.delete("WORKER_BRANCH", "worker_id = ?", new String[]{"" + workerId});
        }
    }

    /**
     * Удаляет информацию о том, что сотрудник работает в определенной клинике.
     *
     * @param workerId Идентификатор сотрудника для удаления.
     * @param branchId Идентификатор клиники для удаления сотрудника.
     */
    public synchronized void removeWorkerBranch(int workerId, int branchId) {
        synchronized (__lock) {
            SQLiteDatabase database = this.getWritableDatabase();
            // Removes only the single worker and branch pair. A pair that does not exist affects
            // no rows.
            database.delete("WORKER_BRANCH", "worker_id = ? AND branch_id = ?", new String[]{"" + workerId, "" + branchId});
        }
    }

    /**
     * Ищет, работает ли сотрудник workerId в клинике branchId
     *
     * @param workerId Идентификатор сотрудника для поиска
     * @param branchId Идентификатор клиники для поиска
     * @return True, если ссылка (сотрудник - клиника) найдена. False в противном случае.
     */
    public synchronized boolean findWorkerBranch(int workerId, int branchId) {
        // Selects all columns but only checks whether a first row exists, closing the cursor on
        // both paths.
        synchronized (__lock) {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("WORKER_BRANCH",
                    null,
                    "branch_id=? AND worker_id=?",
                    new String[]{"" + branchId, "" + workerId},
                    null,
                    null,
                    null);
            if (cursor.moveToNext()) {
                cursor.close();
                return true;
            }
            cursor.close();
            return false;
        }
    }

    /**
     * Ищет всех работников для клиники с идентификатором branchId
     *
     * @param branchId Идентификатор клиники для поиска.
     * @return Список сотрудников, работающие в данной клинике
     */
    public synchronized List<WorkerDataModel> getWorkerBranchForBranch(int branchId) {
        // Joins WORKER to WORKER_BRANCH on remote_id = worker_id, so only branch links stored with
        // the server id match. Results are ordered by surname.
        synchronized (__lock) {
            ArrayList<WorkerDataModel> result = new ArrayList<>();
            String[] columns = {"_id", "clinic_id", "surname", "name", "patronimic", "photo", "description",
                    "specialization", "qualification", "services", "work_with", "work_with_pediatrician_from",
                    "work_with_pediatrician_to", "is_work_with_adult", "is_work_with_pediatrician", "remote_id",
                    "worker_id", "branch_id", "record_prepaid_only"};
            SQLiteDatabase database = this.getReadableDatabase();
            Cursor c = database.query("WORKER INNER JOIN WORKER_BRANCH ON remote_id = worker_id", columns, "branch_id=? ", new String[]{"" + branchId}, null, null, "surname");
            while (c.moveToNext()) {
                WorkerDataModel workerDataModel = new WorkerDataModel();

                int oId = c.getInt(0);
                int oClinicId = c.getInt(1);
                String oSurname = c.getString(2);
                String oName = c.getString(3);
                String oPatronimic = c.getString(4);
                String oPhoto = c.getString(5);
                String oDescription = c.getString(6);
                String oSpecialization = c.getString(7);
                String oQualification = c.getString(8);
                String oServices = c.getString(9);
                String oWorkWith = c.getString(10);
                String oWorkWithPediatricianFrom = c.getString(11);
                String oWorkWithPediatricianTo = c.getString(12);
                int oIsWorkWithAdult = c.getInt(13);
                int oIsWorkWithPediatrician = c.getInt(14);
                int oRemoteId = c.getInt(15);
                // Index 18 is record_prepaid_only, the last entry of the columns array. Indexes 16
                // and 17, worker_id and branch_id, are not read.
                int oRecordWithoutDoctor = c.getInt(18);

                workerDataModel.id = oId;
                workerDataModel.medorgId = oClinicId;
                workerDataModel.surname = oSurname;
                workerDataModel.name = oName;
                workerDataModel.patronimic = oPatronimic;
                workerDataModel.photo = oPhoto;
                workerDataModel.description = oDescription;
                workerDataModel.specialization = oSpecialization;
                workerDataModel.qualification = oQualification;
                workerDataModel.services = oServices;
                workerDataModel.workWith = oWorkWith;
                workerDataModel.workWithPediatricianFrom = oWorkWithPediatricianFrom;
                workerDataModel.workWithPediatricianTo = oWorkWithPediatricianTo;
                workerDataModel.workWithAdult = oIsWorkWithAdult > 0;
                workerDataModel.workWithPediatrician = oIsWorkWithPediatrician > 0;
                workerDataModel.workerId = oRemoteId;
                // Each worker's full branch list and doctors are loaded again, not just the branch
                // that matched the join.
                workerDataModel.branchIDs = getWorkerBranch(workerDataModel.workerId);
                workerDataModel.doctors = getWorkerDoctor(workerDataModel.workerId);
                workerDataModel.recordPrepaidOnly = oRecordWithoutDoctor > 0;
                result.add(workerDataModel);
            }
            c.close();
            return result;
        }
    }

    /**
     * Ищет, все клиники для сотрудника workerId
     *
     * @param workerId Идентификатор сотрудника для поиска
     * @return Список идентификаторов клиник на работу, которой принят workerId
     */
    public synchronized List<Integer> getWorkerBranch(int workerId) {
        ArrayList<Integer> result = new ArrayList<>();
        String[] columns = {"worker_id", "branch_id"};
        SQLiteDatabase database = this.getReadableDatabase();
        // Returns the branch ids linked to this worker's remote id, in table order.
        Cursor c = database.query("WORKER_BRANCH", columns, "worker_id=? ", new String[]{"" + workerId}, null, null, null);
        while (c.moveToNext()) {
            c.getInt(0);
            result.add(c.getInt(1));
        }
        c.close();
        return result;
    }

    /**
     * Добавляет запись о том, что сотрудник workerId общается с пациентами от имени doctor.
     *
     * @param workerId id сотрудника
     * @param doctorId id врача
     * @return - id записи, если добавление произведено успешно
     */
    public synchronized long addWorkerDoctor(int workerId, int doctorId) {
        // Returns the new rowid or -1. The composite key makes a repeated worker and doctor pair
        // fail with -1.
        synchronized (__lock) {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues insertValues = new ContentValues();
            insertValues.put("worker_id", workerId);
            insertValues.put("doctor_id", doctorId);
            long id = database.insert("WORKER_DOCTOR", null, insertValues);
            if (id == -1 || id == 0) {
                Log.d("WorkerRepository", "Не удалось добавить врача");
            } else {
                Log.d("WorkerRepository", "Добавлена запись в БД о враче (" + id + ")");
            }
            return id;
        }
    }

    /**
     * Ищет всех врачей для сотрудника workerId
     *
     * @param workerId Идентификатор сотрудника для поиска
     * @return Список моделей DoctorModel врача.
     */
    public synchronized List<DoctorModel> getWorkerDoctor(int workerId) {
        synchronized (__lock) {
            ArrayList<DoctorModel> result = new ArrayList<>();
            String[] columns = {"worker_id", "doctor_id", "_id", "name", "record_without_time"};
            SQLiteDatabase database = this.getReadableDatabase();
            // Only links whose doctor row exists come back, because of the inner join. The model
            // is built from doctor_id, which the join condition makes equal to DOCTOR._id.
            Cursor c = database.query("WORKER_DOCTOR INNER JOIN DOCTOR ON doctor_id = DOCTOR._id",
                    columns,
                    "worker_id=? ",
                    new String[]{"" + workerId},
                    null,
                    null,
                    null);
            while (c.moveToNext()) {
                int oDoctorId = c.getInt(1);
                int oId = c.getInt(2);
                String oName = c.getString(3);
                boolean oRecordWithoutTime = c.getInt(4) > 0;
                result.add(new DoctorModel(oDoctorId, oName, oRecordWithoutTime));
            }
            c.close();
            return result;
        }
    }

    public synchronized long addDoctor(@NonNull DoctorModel doctor) {
        // An existing doctor id returns -1 without writing, so data for a known doctor has to go
        // through updateDoctor.
        if (findDoctor(doctor.id) != null)
            return -1;
        synchronized (__lock) {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues insertValues = new ContentValues();
            // The doctor id is supplied rather than generated. On success the returned rowid is
            // that same id, because _id is INTEGER PRIMARY KEY.
            insertValues.put("_id", doctor.id);
            insertValues.put("name", doctor.name);
            insertValues.put("record_without_time", doctor.recordWithoutTime);
            long id = database.insert("DOCTOR", null, insertValues);
            if (id == -1 || id == 0) {
                SLogger.i(TAG, "Не удалось добавить doctor");
            } else {
                SLogger.i(TAG, "Добавлена запись в БД о doctor (" + id + ")");
            }
            return id;
        }
    }

    /**
     * Редактирует данные врача doctor
     *
     * @param doctor Объект для записи вместо старых данных
     */
    public synchronized void updateDoctor(@NonNull DoctorModel doctor) {
        // Rewrites the name and the record-without-time flag of one doctor. A missing id affects
        // no rows and is not reported.
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", doctor.name);
        values.put("record_without_time", doctor.recordWithoutTime);
        database.update("DOCTOR", values, "_id=?", new String[]{String.valueOf(doctor.id)});
    }

    /**
     * Добавляет запись о том, что врач doctorId работает в клинике branchId.
     *
     * @param doctorId Идентификатор врача для присоединения
     * @param branchId Идентификатор клиники для присоединения
     * @return True, если удалось присоединить врача. В противном случае false
     */
    public synchronized boolean addDoctorBranch(int doctorId, int branchId) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("doctor_id", doctorId);
        values.put("branch_id", branchId);
        // Returns true only for a positive rowid. A duplicate pair makes insert return -1, which
        // gives false.
        return database.insert("DOCTOR_BRANCH", null, values) > 0;
    }

    /**
     * Отсоединяет врача doctorId от клиники branchId.
     *
     * @param doctorId Идентификатор врача, который надо отоединить
     * @param branchId Идентификатор клиники, от которой надо отоединить доктора
     * @return True, если удалось отсоединить доктора. False в противном случае
     */
    public synchronized boolean removeDoctorBranch(int doctorId, int branchId) {
        // True when at least one matching row was deleted. Note that the WHERE clause takes
        // branch_id first, so the arguments are passed in that order.
        SQLiteDatabase database = this.getWritableDatabase();
        return database.delete(
                "DOCTOR_BRANCH",
                "branch_id = ? AND doctor_id =? ",
                new String[]{String.valueOf(branchId),
                        String.valueOf(doctorId)}) > 0;
    }

    /**
     * Ищет всех врачей работающие в клинике branchId.
     *
     * @param branchId Идентификатор клиники для поиск врачей. Если указать 0, то функция переходит в getDoctors()
     * @return Список врачей.
     */
    public synchronized List<DoctorModel> getBranchDoctors(int branchId) {
        // Branch id 0 means all doctors. For example, getBranchDoctors(0) returns the same list as
        // getDoctors(), also sorted by name.
        if (branchId == 0) return getDoctors();
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<DoctorModel> result = new ArrayList<>();
        // The DOCTOR._id prefix is required because the joined tables are referred to by name in
        // the join condition.
        Cursor cursor = db.query("DOCTOR JOIN DOCTOR_BRANCH ON DOCTOR._id = DOCTOR_BRANCH.doctor_id",
                new String[]{"DOCTOR._id", "name", "record_without_time"},
                "DOCTOR_BRANCH.branch_id=? ",
                new String[]{String.valueOf(branchId)},
                null,
                null,
                "name");
        while (cursor.moveToNext()) {
            result.add(new DoctorModel(cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getInt(2) > 0));
        }
        cursor.close();
        return result;
    }

    /**
     * @param doctorId Идентификатор доктора для поиска.
     * @return Объект DoctorModel для врача. Если ничего не найдено, возвращает null
     */
    public synchronized DoctorModel findDoctor(int doctorId) {
        // Collects every match into a list but returns only the first, or null when there is none.
        // _id is the primary key, so at most one row exists.
        synchronized (__lock) {
            ArrayList<DoctorModel> result = new ArrayList<>();
            String[] columns = {"_id", "name", "record_without_time"};
            SQLiteDatabase database = this.getReadableDatabase();
            Cursor c = database.query("DOCTOR", columns, "_id=? ", new String[]{"" + doctorId}, null, null, "name");
            while (c.moveToNext()) {
                int oId = c.getInt(0);
                String oName = c.getString(1);
                boolean oRecordWithoutTime = c.getInt(2) > 0;
                result.add(new DoctorModel(oId, oName, oRecordWithoutTime));
            }
            c.close();
            return result.size() > 0 ? result.get(0) : null;
        }
    }

    /**
     * @return Список моделей DoctorModel для всех врачей.
     */
    public synchronized List<DoctorModel> getDoctors() {
        // Returns every doctor ordered by name.
        synchronized (__lock) {
            ArrayList<DoctorModel> result = new ArrayList<>();
            String[] columns = {"_id", "name", "record_without_time"};
            SQLiteDatabase database = this.getReadableDatabase();
            Cursor c = database.query("DOCTOR", columns, null, null, null, null, "name");
            while (c.moveToNext()) {
                int oId = c.getInt(0);
                String oName = c.getString(1);
                boolean oRecordWithoutTime = c.getInt(2) > 0;
                result.add(new DoctorModel(oId, oName, oRecordWithoutTime));
            }
            c.close();
            return result;
        }
    }

    /**
     * @return Модель DoctorModel для одного врача.
     */
    public synchronized DoctorModel getDoctor(int doctorId) {
        // Returns null when no doctor has this id. Unlike findDoctor, it does not take __lock.
        String[] columns = {"_id", "name", "record_without_time"};
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor c = database.query("DOCTOR", columns, "_id=?", new String[]{String.valueOf(doctorId)}, null, null, "name");
        if (!c.moveToNext()) {
            c.close();
            return null;
        }
        int oId = c.getInt(0);
        String oName = c.getString(1);
        boolean oRecordWithoutTime = c.getInt(2) > 0;
        c.close();
        return new DoctorModel(oId, oName, oRecordWithoutTime);
    }

    /**
     * Удаляет записи о том, что у сотрудника workerId указаный doctor.
     *
     * @param workerId id сотрудника
     * @param doctorId id врача
     */
    public synchronized void removeWorkerDoctor(int workerId, int doctorId) {
        // Removes one worker and doctor link, where workerId is the remote worker id.
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete("WORKER_DOCTOR", "worker_id = ? AND doctor_id =? ", new String[]{"" + workerId, "" + doctorId});
    }

    /**
     * Удаляет записи о враче doctorId.
     */
    public synchronized void removeDoctor(int doctorId) {
        // Deletes the DOCTOR row only. Service, worker and branch links that refer to it are left
        // to the foreign-key settings of the connection.
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete("DOCTOR", "_id = ? ", new String[]{"" + doctorId});
    }

    /**
     * Удаляет запись о услуге из БД по id услуги
     *
     * @param id id удаляемой услуги
     */
    public synchronized void removeService(int id) {
        // Deletes by the supplied _ID, which addService also writes explicitly.
        SQLiteDatabase database = this.getWritableDatabase();
        database.delete("SERVICE", "_ID = ? ", new String[]{"" + id});
        SLogger.i(TAG, "Удалена запись в БД о сервисе (" + id + ")");
    }

    public synchronized long addService(@NonNull ServiceModel newService) {
        synchronized (__lock) {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues insertValues = new ContentValues();
            // The service id is supplied by the caller, so adding an id that is already stored
            // fails and the method returns -1.
            insertValues.put("_ID", newService.id);
            insertValues.put("serv_type_id", newService.serv_type_id);
            insertValues.put("doct_id", newService.doct_id);
            insertValues.put("serv_grp_id", newService.serv_grp_id);
            insertValues.put("name", newService.name);
            insertValues.put("code", newService.code);
            insertValues.put("description", newService.description);
            insertValues.put("duration", newService.duration);
            insertValues.put("deadline", newService.deadline);
            insertValues.put("NDS", newService.nds);
            insertValues.put("PRICE", newService.price);
            insertValues.put("day_to_prepare", newService.day_to_prepare);
            insertValues.put("message_to_prepare", newService.message_to_prepare);

            long idService = database.insert("SERVICE", null, insertValues);
            if (idService == -1 || idService == 0) {
                SLogger.i(TAG, "Не удалось добавить о сервисе");
            } else {
                SLogger.i(TAG, "Добавлена запись в БД о сервисе (" + idService + ")");
            }
            return idService;
        }
    }

    public synchronized void updateService(@NonNull ServiceModel service) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The WHERE clause matches on the same id that is written back, so the key itself never
        // changes through this update.
        values.put("_ID", service.id);
        values.put("serv_type_id", service.serv_type_id);
        values.put("doct_id", service.doct_id);
        values.put("serv_grp_id", service.serv_grp_id);
        values.put("name", service.name);
        values.put("code", service.code);
        values.put("description", service.description);
        values.put("duration", service.duration);
        values.put("deadline", service.deadline);
        values.put("NDS", service.nds);
        values.put("PRICE", service.price);
        values.put("day_to_prepare", service.day_to_prepare);
        values.put("message_to_prepare", service.message_to_prepare);

        database.update("SERVICE", values, "_ID= ?", new String[]{"" + service.id});
    }

    /**
     * @param id Идентификатор услуги.
     * @return Модель ServiceModel для одной услуги.
     */
    public synchronized ServiceModel getService(int id) {
        // Returns the service with this _ID, or null when none exists.
        synchronized (__lock) {
            ArrayList<ServiceModel> result = new ArrayList<>();
            String[] columns = {"_ID", "serv_type_id", "doct_id", "serv_grp_id", "name", "code", "description",
                    "duration", "deadline", "NDS", "PRICE", "day_to_prepare", "message_to_prepare"};
            SQLiteDatabase database = this.getReadableDatabase();
            Cursor c = database.query("SERVICE", columns, "_ID=? ", new String[]{"" + id}, null, null, "name");
            if (c.moveToNext()) {
                ServiceModel serviceDataModel = new ServiceModel();
                serviceDataModel.id = c.getInt(0);
                serviceDataModel.serv_type_id = c.getInt(1);
                serviceDataModel.doct_id = c.getInt(2);
                serviceDataModel.serv_grp_id = c.getInt(3);
                serviceDataModel.name = c.getString(4);
                serviceDataModel.code = c.getString(5);
                serviceDataModel.description = c.getString(6);
                serviceDataModel.duration = c.getInt(7);
                serviceDataModel.deadline = c.getString(8);
                serviceDataModel.nds = c.getInt(9);
                serviceDataModel.price = c.getDouble(10);
                serviceDataModel.day_to_prepare = c.getInt(11);
                serviceDataModel.message_to_prepare = c.getString(12);
                result.add(serviceDataModel);
            }
            if (id == 96369) {
                System.out.println();
            }
            c.close();

            return result.size() > 0 ? result.get(0) : null;
        }
    }

    /**
     * @return Список моделей ServiceModel для одного врача.
     */
    public synchronized ArrayList<ServiceModel> getServiceDoctor(int oDoctorId) {
        // Returns the services of one doctor, matched on doct_id and ordered by name.
        ArrayList<ServiceModel> result = new ArrayList<>();
        String[] columns = {"_ID", "serv_type_id", "doct_id", "serv_grp_id", "name", "code", "description",
                "duration", "deadline", "NDS", "PRICE", "day_to_prepare", "message_to_prepare"};
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor c = database.query("SERVICE",
                columns,
                "doct_id=? ",
                new String[]{"" + oDoctorId},
                null,
                null,
                "name");
        while (c.moveToNext()) {
            ServiceModel serviceDataModel = new ServiceModel();
            serviceDataModel.id = c.getInt(0);
            serviceDataModel.serv_type_id = c.getInt(1);
            serviceDataModel.doct_id = c.getInt(2);
            serviceDataModel.serv_grp_id = c.getInt(3);
            serviceDataModel.name = c.getString(4);
            serviceDataModel.code = c.getString(5);
            serviceDataModel.description = c.getString(6);
            serviceDataModel.duration = c.getInt(7);
            serviceDataModel.deadline = c.getString(8);
            serviceDataModel.nds = c.getInt(9);
            serviceDataModel.price = c.getDouble(10);
            serviceDataModel.day_to_prepare = c.getInt(11);
            serviceDataModel.message_to_prepare = c.getString(12);
            result.add(serviceDataModel);
        }

        c.close();

        return result;
    }

    /**
     * @return Список моделей ServiceModel для всех услуг.
     */
    public synchronized ArrayList<ServiceModel> getServices() {
        // Returns every service ordered by name, with every column mapped.
        ArrayList<ServiceModel> result = new ArrayList<>();
        String[] columns = {"_ID", "serv_type_id", "doct_id", "serv_grp_id", "name", "code", "description",
                "duration", "deadline", "NDS", "PRICE", "day_to_prepare", "message_to_prepare"};
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor c = database.query("SERVICE", columns, null, null, null, null, "name");
        while (c.moveToNext()) {
            ServiceModel serviceDataModel = new ServiceModel();
            serviceDataModel.id = c.getInt(0);
            serviceDataModel.serv_type_id = c.getInt(1);
            serviceDataModel.doct_id = c.getInt(2);
            serviceDataModel.serv_grp_id = c.getInt(3);
            serviceDataModel.name = c.getString(4);
            serviceDataModel.code = c.getString(5);
            serviceDataModel.description = c.getString(6);
            serviceDataModel.duration = c.getInt(7);
            serviceDataModel.deadline = c.getString(8);
            serviceDataModel.nds = c.getInt(9);
            serviceDataModel.price = c.getDouble(10);
            serviceDataModel.day_to_prepare = c.getInt(11);
            serviceDataModel.message_to_prepare = c.getString(12);
            result.add(serviceDataModel);
        }

        c.close();

        return result;
    }

    /**
     * @return Множество идентификаторов всех услуг.
     */
    public synchronized HashSet<Integer> getHashSetServices() {
        // Only the _ID column is used, so the extra columns and the ordering do not affect the
        // resulting set.
        HashSet<Integer> result = new HashSet<>();
        String[] columns = {"_ID", "serv_type_id", "doct_id", "serv_grp_id", "name", "code", "description",
                "duration", "deadline", "NDS", "PRICE"};
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor c = database.query("SERVICE", columns, null, null, null, null, "name");
        while (c.moveToNext()) {
            result.add(c.getInt(0));
        }
        c.close();
        return result;
    }

    /**
     * Сохраняет данные документа в базу
     *
     * @param patientId ID пациента (не клиники)
     */
    public synchronized Boolean setIdentityDocument(int patientId, IdentityDocument document, String snils) {
        // Replaces the patient's identity document and marks it as sent. The Boolean reports
        // whether the new row was inserted.
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("doctype", document.getDocType());
        values.put("serial", document.getSerial());
        values.put("number", document.getNumber());
        values.put("date", document.getDate());
        values.put("organization", document.getOrganization());
        values.put("organizationcode", document.getOrganizationCode());
        values.put("snils", snils);
        values.put("patient_id", patientId);
        values.put("status", ActionStatus.Sent.getStatus());

        // The delete and insert share one transaction. If the insert fails, the transaction ends
        // without being marked successful and the old document is restored.
        database.beginTransaction();

        // Удаляем, если существует, документ для пациента
        database.delete("IDENTITY_DOCUMENT", "patient_id= ?", new String[] { String.valueOf(patientId) });

        // Добавляем документ пациента
        long id = database.insert("IDENTITY_DOCUMENT", null, values);

        if (id == -1) {
            SLogger.e(TAG, "Failed to add identity document");
        } else {
            database.setTransactionSuccessful();
        }

        database.endTransaction();

        return id != - 1;
    }

    /**
     * Возвращает данные документа пациента
     *
     * @param patientId ID пациента
     * @return Данные документа; пара из null, если документ отсутствует
     */
    public synchronized Pair<IdentityDocument, String> getUserIdentityDocument(int patientId) {
        // Returns Pair(null, null) when no document exists, so callers must check both elements
        // rather than the pair itself.
        String[] columns = {"doctype", "serial", "number", "date", "organization", "organizationcode", "snils"};
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor c = database.query("IDENTITY_DOCUMENT", columns, "patient_id=?", new String[]{ String.valueOf(patientId) }, null, null, null);

        if (!c.moveToNext()) {
            c.close();
            return Pair.create(null, null);
        }

        int docType = c.getInt(0);
        // The type code is turned into readable text through IdentityDocumentType and the
        // context's resources.
        String docTypeText = mContext.getResources().getString(IdentityDocumentType.getTextId(docType));
        IdentityDocument document = new IdentityDocument(
                docType,
                docTypeText,
                c.getString(1),
                c.getString(2),
                c.getString(3),
                c.getString(4),
                c.getString(5)
        );
        String snils = c.getString(6);
        c.close();

        return Pair.create(document, snils);
    }

    /**
     * Обновляет статус обработки данных документов пациента
     *
     * @param patientId ID пациента
     */
    public synchronized boolean setUserIdentityDocumentStatus(int patientId, ActionStatus status, @Nullable String error) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status.getStatus());
        values.put("error", error);

        // True only if exactly one row changed. UNIQUE(patient_id) allows at most one, so false
        // means no document is stored for the patient.
        return database.update("IDENTITY_DOCUMENT", values, "patient_id=?", new String[] { String.valueOf(patientId) }) == 1;
    }

    /**
     * Получает данные о статусе обработки документа пациента
     *
     * @param patientId ID пациента
     * @return первое значение - код статуса, второе - сообщение
     */
    public synchronized Pair<ActionStatus, String> getUserIdentityDocumentStatus(int patientId) {
        SQLiteDatabase database = this.getReadableDatabase();
        ActionStatus docStatus = null;
        String statusText = null;
        Cursor c = database.query("IDENTITY_DOCUMENT", new String[] { "status", "error" }, "patient_id=?", new String[] { String.valueOf(patientId) }, null, null, null);
        if (c.moveToNext()) {
            // A stored code that getActionStatus rejects with an exception leaves the status null.
            // The error text is still returned next to it.
            try {
                docStatus = ActionStatus.getActionStatus(c.getInt(0));
            } catch (Exception e) {
            }
            statusText = c.getString(1);
        }
        c.close();

        return Pair.create(docStatus, statusText);
    }

    public synchronized List<Pair<String, String>> getActiveActions() {
        SQLiteDatabase database = this.getReadableDatabase();
        // Pairs each pending action guid with the patient's barcode, one pair per clinic
        // registration. For example, a patient registered in two clinics yields two pairs for
        // every pending action.
        Cursor cursor = database.rawQuery("SELECT CLINIC_PATIENT.barcode, PATIENT_ACTION.guid FROM PATIENT_ACTION JOIN CLINIC_PATIENT ON PATIENT_ACTION.patient_id=CLINIC_PATIENT.patient_id", new String[0]);
        List<Pair<String, String>> result = new ArrayList<>();
        while (cursor.moveToNext())
            result.add(Pair.create(cursor.getString(0), cursor.getString(1)));
        cursor.close();
        return result;
    }

    /**
     * Сохраняет действие пользователя
     * @param patientId ID пациента
     * @param guid GUID действия
     * @param refGuid гуид ссылки на объект (например, контракт)
     */
    public synchronized Boolean addAction(int patientId, String guid, PatientActionType actionType, @Nullable String refGuid) {
        // Records a pending request. Returns false when insert fails, for example on a guid that
        // already exists.
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("guid", guid);
        values.put("ref_guid", refGuid);
        values.put("type", actionType.getPatientActionTypeCode());
        values.put("patient_id", patientId);

        long id = database.insert("PATIENT_ACTION", null, values);

        if (id == -1) {
            SLogger.e(TAG, "Failed to add identity document");
        }

        return id != - 1;
    }

    /**
     * Список незавершенных действий
     */
    public synchronized List<ActionEntity> getActiveActions(PatientActionType actionType) {
        // Lists pending actions of one type. clinicPatientId is filled from the patient_id column.
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.query("PATIENT_ACTION", new String[] { "guid", "ref_guid", "patient_id" }, "type=?", new String[] { String.valueOf(actionType.getPatientActionTypeCode()) }, null, null, null);
        List<ActionEntity> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            ActionEntity action = new ActionEntity();
            action.actionType = actionType.getPatientActionTypeCode();
            action.guid = cursor.getString(0);
            action.objectID = cursor.getString(1);
            action.clinicPatientId = cursor.getInt(2);
            result.add(action);
        }
        cursor.close();

        return result;
    }

    /**
     * Удаляет действие
     * @param guid GUID действия
     * @return true, если действие успешно удалено
     */
    public synchronized boolean deleteAction(String guid) {
        // True only when exactly one action was removed. The related status rows are not changed,
        // unlike deleteNotFoundAction.
        SQLiteDatabase database = this.getWritableDatabase();
        return database.delete("PATIENT_ACTION", "guid=?", new String[] { guid }) == 1;
    }

    /**
     * Marks the contract whose guid equals the given guid with the internal-error status.
     */
    private void setContractMissed(String guid, SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("status", ActionStatus.InternalError.getStatus());
        database.update("PATIENT_CONTRACT", values, "guid=?", new String[] { guid });
    }

    /**
     * Marks the patient's identity document with the internal-error status.
     */
    private void setIdentityDocumentMissed(int patientId, SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("status", ActionStatus.InternalError.getStatus());
        database.update("IDENTITY_DOCUMENT", values, "patient_id=?", new String[] { String.valueOf(patientId) });
    }

    /**
     * Matches on action_guid and writes Error, not InternalError as the other two helpers do.
     */
    private void setReceptionDocumentMissed(String actionGuid, SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("status", ActionStatus.Error.getStatus());
        database.update("RECEPTION_SIGNING", values, "action_guid=?", new String[] { actionGuid });
    }

    /**
     * Удаляет действие из списка. При этом поле статуса выполнения в контракте/реквизите/подписании ставится в значение ошибки
     * @param guid GUID действия
     * @return удалось ли удалить действие
     */
    public synchronized boolean deleteNotFoundAction(String guid) {
        // Marks the object linked to a pending action as failed, then removes the action. The
        // update and the delete are separate statements outside a transaction.
        SQLiteDatabase database = this.getWritableDatabase();

        // ищем id пользователя и тип действия
        PatientActionType actionType = null;
        int patientId = 0;
        // The action type and patient are read first, because the status update that follows
        // depends on both.
        Cursor c = database.query("PATIENT_ACTION", new String[] { "type", "patient_id" }, "guid=?", new String[] { guid }, null, null, null);
        if (c.moveToNext()) {
            actionType = PatientActionType.valueOf(c.getInt(0));
            patientId = c.getInt(1);
        }
        c.close();

        // действие не найдено
        if (actionType == null)
            return false;

        // в соответствии с типом действия, устанавливаем значение статуса ошибки
        switch (actionType) {
            // The identity document is found by patient id, since there is at most one per
            // patient.
            case send_identity_data_request:
                setIdentityDocumentMissed(patientId, database);
                break;
            // The contract is matched on the action guid, so the guid stored in PATIENT_CONTRACT
            // must be the same guid the action was created with.
            case sign_person_dogovor_request:
                setContractMissed(guid, database);
                break;
            // Reception signing is matched through its action_guid column, which holds the request
            // guid.
            case sign_reception_document_request:
                setReceptionDocumentMissed(guid, database);
                break;
            // Other action types only have the action row deleted.
            default:
                break;
        }

        return database.delete("PATIENT_ACTION", "guid=?", new String[] { guid }) == 1;
    }

    /**
     * Сохраняет в базе даных GUID контракта пациента. Перезаписывает существующий.
     * @param patientId ID пациента
     * @param guid GUID кнотракта. Если null, контракт не удалось сгенерировать
     */
    public synchronized boolean addUserContract(int patientId, @Nullable String guid, @Nullable String error) {
        // Replaces the patient's contract row. A null guid stores the Error status, and a non-null
        // guid stores Sent.
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("patient_id", patientId);
        values.put("guid", guid);
        values.put("status", ((guid == null) ? ActionStatus.Error : ActionStatus.Sent).getStatus());
        values.put("error", error);

        // Delete and insert share one transaction, so a failed insert restores the earlier
        // contract.
        database.beginTransaction();

        // удаляем существующий контракт
        database.delete("PATIENT_CONTRACT", "patient_id= ?", new String[] { String.valueOf(patientId) });
        long id = database.insert("PATIENT_CONTRACT", null, values);

        if (id != -1)
            database.setTransactionSuccessful();

        database.endTransaction();

        return id != - 1;
    }

    /**
     * True only when exactly one contract row changed, meaning the patient has a contract.
     */
    public synchronized boolean setUserContractStatus(int patientId, ActionStatus status, @Nullable String error) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status.getStatus());
        values.put("error", error);
        return database.update("PATIENT_CONTRACT", values, "patient_id=?", new String[] { String.valueOf(patientId) }) == 1;
    }

    /**
     * Возвращает статус обработки контракта пациента
     * @param patientId ID пациента
     * @return первое значение - код статуса, второе - сообщение
     */
    public synchronized Pair<ActionStatus, String> getUserContractStatus(int patientId) {
        // Works like getUserIdentityDocumentStatus for the contract. The status can be null while
        // the message still comes back.
        SQLiteDatabase database = this.getReadableDatabase();
        ActionStatus docStatus = null;
        String statusText = null;
        Cursor c = database.query("PATIENT_CONTRACT", new String[] { "status", "error" }, "patient_id=?", new String[] { String.valueOf(patientId) }, null, null, null);
        if (c.moveToNext()) {
            try {
                docStatus = ActionStatus.getActionStatus(c.getInt(0));
            } catch (Exception e) {
            }
            statusText = c.getString(1);
        }
        c.close();

        return Pair.create(docStatus, statusText);
    }

    /**
     * Returns null when the patient has no contract or its guid is NULL. Otherwise the contract's
     * documents are read through ReceptionRecordDocumentsDBHelper, with the contract guid used as
     * the reception record guid.
     */
    public synchronized List<ReceptionDocumentEntity> getUserContracts(int patientId) {
        SQLiteDatabase database = this.getReadableDatabase();
        String guid = null;
        Cursor c = database.query("PATIENT_CONTRACT", new String[] { "guid" }, "patient_id=?", new String[] { String.valueOf(patientId) }, null, null, null);
        if (c.moveToNext())
            guid = c.getString(0);
        c.close();

        if (guid == null)
            return null;

        ReceptionRecordDocumentsDBHelper documentsDBHelper = new ReceptionRecordDocumentsDBHelper(this);

        return documentsDBHelper.readSavedDocumentsAtReceptionRecordGUID(guid, true);
    }

    public synchronized Integer getContractUser(ReceptionDocumentEntity document) {
        SQLiteDatabase database = this.getReadableDatabase();
        Integer patientId = null;
        // The contract guid is compared with the document's receptionRecordGUID. This is the same
        // key getUserContracts uses to load documents, so the lookup reverses it.
        Cursor c = database.query("PATIENT_CONTRACT", new String[] { "patient_id" }, "guid=?", new String[] { document.receptionRecordGUID }, null, null, null);
        if (c.moveToNext())
            patientId = c.getInt(0);
        c.close();
        return patientId;
    }

    /**
     * Makes the given patient the only main user. Returns true when insert returned a rowid of 0
     * or more, and false on -1.
     */
    public boolean setMainUser(int userId) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("patient_id", userId);

        // Clears the table first, so PATIENT_MAIN never holds more than one row after this call.
        database.execSQL("delete from PATIENT_MAIN");
        long id = database.insert("PATIENT_MAIN", null, values);

        return id >= 0;
    }

    @Nullable
    public synchronized UserDataModel getMainUser() {
        UserDataModel result = null;
        SQLiteDatabase database = this.getReadableDatabase();
        // PATIENT_MAIN has only the patient_id column, so column 0 of select * is that id. The
        // result is null when the table is empty or the patient row no longer exists.
        try (Cursor c = database.rawQuery("select * from PATIENT_MAIN", null)) {
            if (c.moveToNext()) {
                result = ReadPatient(c.getInt(0));
            }
        }
        return result;
    }

    /**
     * Resolves a signing guid to its action guid, then loads the documents stored under that
     * action guid. Returns null for an unknown signing guid.
     */
    public synchronized List<ReceptionDocumentEntity> getReceptionSignedDocuments(String signGuid) {
        SQLiteDatabase database = this.getReadableDatabase();
        String guid = null;
        Cursor c = database.query("RECEPTION_SIGNING", new String[] { "action_guid" }, "guid=?", new String[] { signGuid }, null, null, null);
        if (c.moveToNext())
            guid = c.getString(0);
        c.close();

        if (guid == null)
            return null;

        ReceptionRecordDocumentsDBHelper documentsDBHelper = new ReceptionRecordDocumentsDBHelper(this);

        return documentsDBHelper.readSavedDocumentsAtReceptionRecordGUID(guid, true);
    }

    /**
     * Goes the opposite way, matching a document's receptionRecordGUID against action_guid to find
     * the patient who is signing.
     */
    public synchronized Integer getReceptionDocumentUser(ReceptionDocumentEntity document) {
        SQLiteDatabase database = this.getReadableDatabase();
        Integer patientId = null;
        Cursor c = database.query("RECEPTION_SIGNING", new String[] { "patient_id" }, "action_guid=?", new String[] { document.receptionRecordGUID }, null, null, null);
        if (c.moveToNext())
            patientId = c.getInt(0);
        c.close();
        return patientId;
    }

    /**
     * Добавляет запись в список ожидаемых действий подписки. Если ранее уже была запись с этим GUID,
     * помечает новую как "повторная"
     * @param signGuid GUID списка ожидаемых действий
     * @param actionGuid GUID действия
     * @param patientId ID пациента
     */
    public synchronized boolean addReceptionSignEntry(String signGuid, String actionGuid, int patientId) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.beginTransaction();

        // если запись о подписании уже была, то помечаем действие как "повторная подпись"
        int deleted = database.delete("RECEPTION_SIGNING", "guid=?", new String[] { signGuid });
        // Deleting the old entry inside the transaction tells whether this is a repeat. For
        // example, a first call for a signing guid deletes 0 rows and stores is_repeat false, and
        // a second call deletes 1 row and stores true.
        boolean isRepeat = deleted > 0;

        ContentValues values = new ContentValues();
        values.put("guid", signGuid);
        values.put("action_guid", actionGuid);
        values.put("patient_id", patientId);
        values.put("is_repeat", isRepeat);
        values.put("status", ActionStatus.Sent.getStatus());

        // The transaction commits only when the insert succeeds. Otherwise the deleted entry is
        // restored.
        boolean isSuccess = database.insert("RECEPTION_SIGNING", null, values) >= 0;
        if (isSuccess)
            database.setTransactionSuccessful();
        database.endTransaction();

        return isSuccess;
    }

    /**
     * Matches by signing guid. True only if exactly one row changed.
     */
    public synchronized boolean setReceptionSignStatus(String guid, ActionStatus status, @Nullable String error) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status.getStatus());
        values.put("error", error);
        return database.update("RECEPTION_SIGNING", values, "guid=?", new String[] { guid }) == 1;
    }

    public synchronized Triple<ActionStatus, String, Boolean> getReceptionSignStatus(String guid) {
        SQLiteDatabase database = this.getReadableDatabase();
        // An unknown guid returns (null, null, false). Otherwise the stored status code, error
        // text and repeat flag are returned, with the flag true for any value other than 0.
        Triple<ActionStatus, String, Boolean> result = new Triple<>(null, null, false);
        Cursor c = database.query("RECEPTION_SIGNING", new String[] { "status", "error", "is_repeat" }, "guid=?", new String[] { guid }, null, null, null);
        if (c.moveToNext())
            result = new Triple<>(ActionStatus.getActionStatus(c.getInt(0)), c.getString(1), c.getInt(2) != 0);
        c.close();
        return result;
    }

    /**
     * Same update as setReceptionSignStatus, but keyed by the request's action_guid.
     */
    public synchronized boolean setReceptionSignStatusAtAction(String actionGuid, ActionStatus status, @Nullable String error) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status.getStatus());
        values.put("error", error);
        return database.update("RECEPTION_SIGNING", values, "action_guid=?", new String[] { actionGuid }) == 1;
    }

    /**
     * True while a medical-data request referring to this action guid is still in PATIENT_ACTION.
     * Deleting that action makes it false.
     */
    public synchronized boolean isReceptionMedicalDataLoading(String receptionActionGuid) {
        SQLiteDatabase database = this.getReadableDatabase();
        boolean result = false;
        Cursor c = database.query("PATIENT_ACTION", new String[] { "guid" }, "ref_guid=? AND type=?", new String[] { receptionActionGuid, String.valueOf(PatientActionType.get_medical_data_request.getPatientActionTypeCode()) }, null, null, null);
        if (c.moveToNext())
            result = true;
        c.close();
        return result;
    }

    /**
     * Возвращает GUID бланка, использованного для генерации подписываемого документа
     */
    @Nullable
    public synchronized String getReceptionGuidByDocumentGuid(String documentGuid) {
        // Returns the reception guid stored for a document, or null when the document guid is
        // unknown.
        SQLiteDatabase database = this.getReadableDatabase();
        String receptionGuid = null;
        Cursor c = database.query("RECEPTION_DOCUMENT", new String[] { "reception_guid" }, "document_guid=?", new String[] { documentGuid }, null, null, null);
        if (c.moveToNext())
            receptionGuid = c.getString(0);
        c.close();
        return receptionGuid;
    }

    public synchronized List<InsuranceOrganization> getInsuranceOrganizations() {
        SQLiteDatabase database = this.getReadableDatabase();
        // deleted=0 keeps only organizations that removeInsuranceOrganization has not flagged.
        Cursor c = database.query("DMS_ORGANIZATION", new String[] {"id", "name", "inn", "address"}, "deleted=0", null, null, null, null, null);
        List<InsuranceOrganization> result = new ArrayList<>();
        while (c.moveToNext()) {
            result.add(new InsuranceOrganization(
                    c.getInt(0),
                    c.getString(1),
                    c.getString(2),
                    c.getString(3)));
        }
        c.close();
        return result;
    }

    public synchronized boolean addInsuranceOrganization(InsuranceOrganization organization) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", organization.getId());
        values.put("name", organization.getName());
        values.put("inn", organization.getInn());
        values.put("address", organization.getAddress());
        values.put("deleted" , false);
        // id is INTEGER PRIMARY KEY, so the returned rowid is the organization id. The result is
        // true only for a positive id that was inserted, and false for a duplicate id.
        return database.insert("DMS_ORGANIZATION", null, values) > 0;
    }

    /**
     * Changes name, inn and address but not the deleted flag, so a removed organization stays
     * hidden after an update.
     */
    public synchronized boolean updateInsuranceOrganization(InsuranceOrganization organization) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", organization.getName());
        values.put("inn", organization.getInn());
        values.put("address", organization.getAddress());
        return database.update("DMS_ORGANIZATION", values, "id=?", new String[] { String.valueOf(organization.getId()) }) == 1;
    }

    /**
     * A soft delete: the row stays so that policies can still join to its name in getDMSPolicies.
     */
    public synchronized boolean removeInsuranceOrganization(InsuranceOrganization organization) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deleted" , true);
        return database.update("DMS_ORGANIZATION", values, "id=?", new String[] { String.valueOf(organization.getId()) }) == 1;
    }

    /**
     * Returns the internal rowid, or -1 when insert fails, for example on an action_id that
     * already exists, since action_id is the primary key.
     */
    public synchronized long addDMSPolicy(InsurancePolicy policy) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", policy.getId());
        values.put("patient_id", policy.getUserId());
        values.put("company_id", policy.getCompany().getId());
        values.put("number", policy.getNumber());
        values.put("date_start", policy.getDateStart());
        values.put("date_end", policy.getDateEnd());
        values.put("action_id", policy.getActionGuid());
        values.put("status", policy.getStatus().getStatus());
        values.put("error", policy.getError());
        return database.insert("DMS_POLICY", null, values);
    }

    public synchronized boolean updateDMSPolicy(String actionGuid, DMSPolicy policy) {
        SQLiteDatabase database = this.getWritableDatabase();
        // With a known server id, other rows carrying that id under a different action are removed
        // first. For example, rows (12, "A") and (NULL, "B") updated for action "B" with id 12 end
        // up as the single row (12, "B").
        if (policy.getId() > 0) {
            database.delete("DMS_POLICY", "id=? AND action_id<>?", new String[] { String.valueOf(policy.getId()), actionGuid });
        }
        ContentValues values = new ContentValues();
        values.put("id", policy.getId());
        values.put("company_id", policy.getInsuranceOrganization().getId());
        values.put("number", policy.getNumber());
        values.put("date_start", policy.getBeginDate());
        values.put("date_end", policy.getEndDate());
        // Status and error are not touched. True only when the row for this action exists.
        return database.update("DMS_POLICY", values, "action_id=?", new String[] { actionGuid }) == 1;
    }

    /**
     * Removes the policy row created for this request. True only if exactly one row was deleted.
     */
    public synchronized boolean deleteDMSPolicy(String actionGuid) {
        SQLiteDatabase database = this.getWritableDatabase();
        return database.delete("DMS_POLICY", "action_id=?", new String[] { actionGuid }) == 1;
    }

    public synchronized boolean setDMSPolicyStatus(String actionGuid, ActionStatus status, @Nullable String error, @Nullable Integer policyId) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status.getStatus());
        values.put("error", error);
        // Passing a null policyId writes NULL into id, clearing any id stored earlier.
        values.put("id", policyId);
        return database.update("DMS_POLICY", values, "action_id=?", new String[] { actionGuid }) == 1;
    }

    public synchronized List<InsurancePolicy> getDMSPolicies(int patientId) {
        SQLiteDatabase database = this.getReadableDatabase();
        // The LEFT JOIN keeps policies whose company is missing. No deleted filter is applied, so
        // flagged organizations still supply their names.
        Cursor c = database.rawQuery(
                "SELECT DMS_POLICY.id, DMS_POLICY.action_id, DMS_POLICY.patient_id, DMS_POLICY.company_id, " +
                        "DMS_ORGANIZATION.name, DMS_POLICY.number, DMS_POLICY.date_start, DMS_POLICY.date_end, " +
                        "DMS_POLICY.status, DMS_POLICY.error " +
                        "FROM DMS_POLICY LEFT JOIN DMS_ORGANIZATION ON DMS_POLICY.company_id = DMS_ORGANIZATION.id " +
                        "WHERE DMS_POLICY.patient_id=?",
                new String[] { String.valueOf(patientId) });

        List<InsurancePolicy> result = new ArrayList<>();
        while (c.moveToNext()) {
            int companyId = c.getInt(3);
            String companyName = c.getString(4);
            // When the company id is not positive or the join found no name, a placeholder
            // organization with id 0 and fixed text is used instead.
            InsuranceOrganization company = companyId > 0 && companyName != null
                    ? new InsuranceOrganization(companyId, companyName, null, null)
                    : new InsuranceOrganization(0, "Ошибка", null, null);
            result.add(new InsurancePolicy(
                    c.getInt(0),
                    c.getString(1),
                    c.getInt(2),
                    company,
                    c.getString(5),
                    c.getString(6),
                    c.getString(7),
                    ActionStatus.getActionStatus(c.getInt(8)),
                    c.getString(9)));
        }
        c.close();

        return result;
    }
}
