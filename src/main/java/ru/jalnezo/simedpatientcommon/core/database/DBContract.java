/*
 * Defines the SQLite schema of a local database as string constants, with one nested static class
 * per table. Each class holds its column names, its table name and a CREATE TABLE statement. Many
 * classes also hold a DROP TABLE statement and ALTER TABLE statements that add a column to an
 * existing table that lacks it. Foreign keys and join fragments are built from other classes'
 * constants, so renaming a column constant changes every statement that uses it. Three classes
 * also build INSERT statements from model objects. They pass every value through the shared quote
 * helper, which writes the value straight into the statement text as an SQL literal.
 */
package ru.jalnezo.simedpatientcommon.core.database;

import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ReceptionDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

/**
 * Holds only static members and nested classes, reached as DBContract.CLINIC.TABLE_NAME and the
 * like. Constants built only from final string literals are compile-time constants, so reading one
 * does not initialise its nested class.
 */
public final class DBContract {

    /**
     * Wraps any value as an SQL string literal by doubling each single quote, so O'Neil becomes
     * 'O''Neil' and cannot end the literal early. A null value becomes the unquoted SQL keyword
     * NULL, so NOT NULL columns reject it. Numbers and booleans are quoted too, for example 5 becomes '5' and true
     * becomes 'true', and SQLite's column affinity decides how they are stored.
     */
    private static String quote(Object value) {
        // The null test must come first. String.valueOf on a null reference yields the four
        // letters null, which would then be quoted and stored as the text 'null' rather than as an
        // SQL NULL.
        if (value == null) {
            return "NULL";
        }
        // Quotes inside the value are doubled before the wrapping quotes are added. Done the other
        // way round, the two outer quotes would be doubled too and the literal would break. Only
        // the single quote is escaped; backslashes and all other characters pass through
        // unchanged.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Clinic table. _id is INTEGER PRIMARY KEY without AUTOINCREMENT and SQL_ADD writes it from
     * the model, so the caller supplies clinic ids. BRANCH, WORKER, CLINIC_SETTINGS,
     * AUTHENTICATION_INFORMATION, CLINIC_PATIENT and NOTIFICATION all point at this _id.
     */
    public static final class CLINIC {
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_LOGO = "logo";
        public static final String COLUMN_INTERNET_RECEPTION = "is_internet_reception";
        public static final String COLUMN_DESCRIPTION = "description";

        public static final String TABLE_NAME = "CLINIC";

        /**
         * Has no IF NOT EXISTS, so running it when CLINIC already exists raises an error. Only
         * name is required; logo and description may be NULL, and is_internet_reception takes 0
         * when an insert leaves it out. _id is the rowid: a value given in the insert is kept as
         * is, and an omitted one gets the next free rowid.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY, " +
                        COLUMN_NAME + " TEXT NOT NULL, " +
                        COLUMN_LOGO + " TEXT NULL, " +
                        COLUMN_INTERNET_RECEPTION + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_DESCRIPTION + " TEXT NULL );";

        /**
         * Has no IF EXISTS, so it raises an error when the table is missing; when it succeeds, all
         * rows go with the table.
         */
        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;

        /**
         * Получение строки с запросом на добавление клиники во внутреннуюю бд
         *
         * @param model данные о клинике
         * @return строка с заранее сформированным запросом
         */
        public static String SQL_ADD(ClinicDataModel model) {
            // The column list and the value list are paired by position, with name first and _id
            // second. For Name North, ClinicId 7, Logo and ClinicDescription null and
            // IsAvailableInetReception 1, the result is INSERT INTO CLINIC (name, _id, logo,
            // description, is_internet_reception) VALUES ('North','7',NULL,NULL,'1'). INTEGER
            // affinity turns '7' and '1' into numbers. A second insert with the same ClinicId
            // breaks the primary key and fails.
            return "INSERT INTO " + TABLE_NAME + " (" +
                    COLUMN_NAME + ", " +
                    COLUMN_ID + ", " +
                    COLUMN_LOGO + ", " +
                    COLUMN_DESCRIPTION + ", " +
                    COLUMN_INTERNET_RECEPTION + ") VALUES (" +
                    quote(model.Name) + "," +
                    quote(model.ClinicId) + "," +
                    quote(model.Logo) + "," +
                    quote(model.ClinicDescription) + "," +
                    quote(model.IsAvailableInetReception) + ")";
        }

        /**
         * Lets an instance stand for its table in string concatenation: "SELECT * FROM " + new
         * CLINIC() gives SELECT * FROM CLINIC. The other table classes that override toString
         * behave the same way.
         */
        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Local patient table. _id uses AUTOINCREMENT, so ids of deleted rows are not handed out
     * again. AUTHENTICATION_INFORMATION, RECEPTION_RECORD_HISTORY, CLINIC_PATIENT, PATIENT_MAIN
     * and DMS_POLICY reference it with ON DELETE CASCADE. When foreign key enforcement is on,
     * their rows go away with the patient.
     */
    public static final class PATIENT {
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_S_NAME = "sName";
        public static final String COLUMN_M_NAME = "mName";
        public static final String COLUMN_LAST_SELECTED = "last_selected";
        public static final String COLUMN_BIRTHDATE = "birthdate";
        public static final String COLUMN_GENDER = "gender";
        public static final String COLUMN_PHONE = "phone";
        public static final String COLUMN_ROLE = "role";
        public static final String COLUMN_IS_PHONE_CONFIRMED = "phone_confirmed";
        public static final String TABLE_NAME = "PATIENT";

        /**
         * The three name parts, birthdate, gender and phone are NOT NULL. Because quote turns null
         * into NULL, SQL_ADD fails when any of those model fields is null. last_selected and
         * phone_confirmed default to 0, and role is the only nullable data column.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_NAME + " TEXT NOT NULL, " +
                        COLUMN_S_NAME + " TEXT NOT NULL, " +
                        COLUMN_M_NAME + " TEXT NOT NULL, " +
                        COLUMN_BIRTHDATE + " TEXT NOT NULL, " +
                        COLUMN_GENDER + " TEXT NOT NULL, " +
                        COLUMN_LAST_SELECTED + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_IS_PHONE_CONFIRMED + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_PHONE + " TEXT NOT NULL, " +
                        COLUMN_ROLE + " INTEGER NULL" +
                        " );";

        /**
         * Adds role to a PATIENT table that lacks it. On a table built by SQL_CREATE_TABLE the
         * column already exists, and this statement fails with a duplicate column error. It must
         * therefore run only against a table without role.
         */
        public static final String SQL_ADD_INTEGER_ROLE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                COLUMN_ROLE + " INTEGER NULL; ";

        public static final String DROP_BD = "DROP TABLE " +TABLE_NAME;

        /**
         * Получение строки с запросом на добавление пациента во внутреннуюю бд
         *
         * @param model данные о пользователе
         * @return строка с заранее сформированным запросом
         */
        public static String SQL_ADD(UserDataModel model) {
            // The surname goes into sName, the name into name and the patronymic into mName,
            // matched by position. The _id column is left to AUTOINCREMENT. last_selected and
            // phone_confirmed are left out, so they take their default of 0. A null role is stored
            // as NULL.
            return "INSERT INTO " + TABLE_NAME + " (" +
                    COLUMN_S_NAME + ", " +
                    COLUMN_NAME + ", " +
                    COLUMN_M_NAME + ", " +
                    COLUMN_BIRTHDATE + ", " +
                    COLUMN_GENDER + ", " +
                    COLUMN_PHONE + ", " +
                    COLUMN_ROLE + ") VALUES (" +
                    quote(model.Surname) + "," +
                    quote(model.Name) + "," +
                    quote(model.Patronymic) + "," +
                    quote(model.Birthdate) + "," +
                    quote(model.Gender) + "," +
                    quote(model.Phone) + "," + quote(model.Role) + ")";
        }

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Branch table keyed by the pair (_id, clinic_id), so one branch _id may appear once under
     * each clinic. Rows (1, 10) and (1, 11) can both exist, but a second (1, 10) is rejected.
     */
    public static final class BRANCH {
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_TOWN = "town";
        public static final String COLUMN_ADDRESS = "address";
        public static final String COLUMN_PHONE = "phone";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_WORKING_PERIOD = "working_period";
        public static final String COLUMN_CLINIC_ID = "clinic_id";
        public static final String COLUMN_LATITUDE = "latitude";
        public static final String COLUMN_LONGITUDE = "longitude";

        public static final String TABLE_NAME = "BRANCH";

        /**
         * latitude and longitude are nullable REAL, and every descriptive column is nullable too;
         * only _id, name and clinic_id are required. The clinic foreign key has no ON DELETE
         * clause. With enforcement on, deleting a clinic that still has branches is refused rather
         * than cascaded.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER NOT NULL, " +
                        COLUMN_NAME + " TEXT NOT NULL, " +
                        COLUMN_TOWN + " TEXT  NULL, " +
                        COLUMN_ADDRESS + " TEXT  NULL, " +
                        COLUMN_PHONE + " TEXT NULL, " +
                        COLUMN_DESCRIPTION + " TEXT NULL, " +
                        COLUMN_EMAIL + " TEXT NULL, " +
                        COLUMN_WORKING_PERIOD + " TEXT NULL, " +
                        COLUMN_LATITUDE + " REAL NULL, " +
                        COLUMN_LONGITUDE + " REAL NULL, " +
                        COLUMN_CLINIC_ID + " INTEGER NOT NULL, " +
                        "CONSTRAINT " + TABLE_NAME + "_pk PRIMARY KEY ("
                        + COLUMN_ID + ","
                        + COLUMN_CLINIC_ID +
                        "), FOREIGN KEY (" + BRANCH.COLUMN_CLINIC_ID + ") REFERENCES " + CLINIC.TABLE_NAME + "(" + CLINIC.COLUMN_ID + ")" +
                        ");";

        /**
         * This and SQL_ADD_BRANCH_LONGITUDE add the coordinates to a BRANCH table that lacks them,
         * one column per statement, as SQLite's ALTER TABLE requires. Each fails if its column
         * already exists, as on a table made by SQL_CREATE_TABLE. Rows already in the table get
         * NULL.
         */
        public static final String SQL_ADD_BRANCH_LATITUDE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                COLUMN_LATITUDE + " REAL NULL; ";

        public static final String SQL_ADD_BRANCH_LONGITUDE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                COLUMN_LONGITUDE + " REAL NULL; ";

        public static final String DROP_BD = "DROP TABLE " +TABLE_NAME;


        @Override
        public String toString() {
            return TABLE_NAME;
        }

    }

    /**
     * Link table pairing doctors with branches. The text _id names the primary key constraint and
     * is not a column, so the table holds only branch_id and doctor_id. Each (branch_id,
     * doctor_id) pair can be stored once.
     */
    public static final class DOCTOR_BRANCH {
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_BRANCH_ID = "branch_id";
        public static final String COLUMN_DOCTOR_ID = "doctor_id";

        public static final String TABLE_NAME = "DOCTOR_BRANCH";

        /**
         * IF NOT EXISTS makes rerunning the statement do nothing when the table is already there.
         * The doctor foreign key cascades, so with enforcement on, deleting a doctor removes every
         * link of that doctor.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_BRANCH_ID + " INTEGER NOT NULL, " +
                        COLUMN_DOCTOR_ID + " INTEGER NOT NULL, " +
                        "constraint " +
                        COLUMN_ID +
                        " primary key (" +
                        COLUMN_BRANCH_ID + ", " +
                        COLUMN_DOCTOR_ID + "), " +
                        "FOREIGN KEY (" + DOCTOR_BRANCH.COLUMN_DOCTOR_ID + ") REFERENCES " + DOCTOR.TABLE_NAME + "(" + DOCTOR.COLUMN_ID + ") ON DELETE CASCADE, " +
                        "FOREIGN KEY (" + DOCTOR_BRANCH.COLUMN_BRANCH_ID + ") REFERENCES " + BRANCH.TABLE_NAME + "(" + BRANCH.COLUMN_ID + ") ON DELETE CASCADE" +
                        ");";

        /**
         * A FROM-clause fragment, not a full statement: DOCTOR JOIN DOCTOR_BRANCH ON DOCTOR._id =
         * DOCTOR_BRANCH.doctor_id. The caller adds the column list and any WHERE, for example one
         * on DOCTOR_BRANCH.branch_id. As an inner join, it drops doctors with no link and repeats
         * a doctor once per linked branch. The two tables share no column name, so unqualified
         * names in the caller's part stay unambiguous.
         */
        public static final String SQL_SELECT_BRANCH_DOCTORS = DOCTOR.TABLE_NAME +
                    " JOIN " + TABLE_NAME +
                    " ON " + DOCTOR.TABLE_NAME + "." + DOCTOR.COLUMN_ID +
                            " = " + DOCTOR_BRANCH.TABLE_NAME + "." + DOCTOR_BRANCH.COLUMN_DOCTOR_ID;
    }

    /**
     * Doctor table with an AUTOINCREMENT _id. DOCTOR_BRANCH and SERVICE reference it, both with ON
     * DELETE CASCADE. record_without_time is NOT NULL with no default, so every insert must supply
     * it.
     */
    public static final class DOCTOR {
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_IS_RECORD_WITHOUT_TIME = "record_without_time";

        public static final String TABLE_NAME = "DOCTOR";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_NAME + " TEXT NOT NULL, " +
                        COLUMN_IS_RECORD_WITHOUT_TIME + " INTEGER NOT NULL" +
                        ");";
    }

    /**
     * Worker table. Besides the local AUTOINCREMENT _id it keeps a required remote_id. When
     * enforcement is on, deleting a clinic cascades to that clinic's workers.
     */
    public static final class WORKER {
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_CLINIC_ID = "clinic_id";
        public static final String COLUMN_WORKER_DOCTORS_ID = "worker_doctor_id";
        public static final String COLUMN_SURNAME = "surname";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_PATRONIMIC = "patronimic";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_PHOTO = "photo";
        public static final String COLUMN_SPECIALIZATION = "specialization";
        public static final String COLUMN_QUALIFICATION = "qualification";
        public static final String COLUMN_SERVICES = "services";
        public static final String COLUMN_REMOTE_ID = "remote_id";
        public static final String COLUMN_WORK_WITH = "work_with";
        public static final String COLUMN_WORK_WITH_PEDIATRICIAN_FROM = "work_with_pediatrician_from";
        public static final String COLUMN_WORK_WITH_PEDIATRICIAN_TO = "work_with_pediatrician_to";
        public static final String COLUMN_IS_WORK_WITH_ADULT = "is_work_with_adult";
        public static final String COLUMN_IS_WORK_WITH_PEDIATRICIAN = "is_work_with_pediatrician";
        public static final String COLUMN_RECORD_PREPAID_ONLY = "record_prepaid_only";

        public static final String TABLE_NAME = "WORKER";

        /**
         * clinic_id, surname, name, description, specialization, qualification, services, both
         * is_work_with flags, remote_id and record_prepaid_only are NOT NULL without defaults, so
         * every insert must set them. The pediatric from and to bounds are kept as TEXT. A NULL
         * worker_doctor_id passes its foreign key, because SQLite does not check NULL child
         * values.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_CLINIC_ID + " INTEGER NOT NULL, " +
                        COLUMN_WORKER_DOCTORS_ID + " INTEGER NULL, " +
                        COLUMN_SURNAME + " TEXT NOT NULL, " +
                        COLUMN_NAME + " TEXT NOT NULL, " +
                        COLUMN_PATRONIMIC + " TEXT NULL, " +
                        COLUMN_PHOTO + " TEXT NULL, " +
                        COLUMN_DESCRIPTION + " TEXT NOT NULL, " +
                        COLUMN_SPECIALIZATION + " TEXT NOT NULL, " +
                        COLUMN_QUALIFICATION + " TEXT NOT NULL, " +
                        COLUMN_SERVICES + " TEXT NOT NULL, " +
                        COLUMN_WORK_WITH + " TEXT NULL, " +
                        COLUMN_WORK_WITH_PEDIATRICIAN_FROM + " TEXT NULL, " +
                        COLUMN_WORK_WITH_PEDIATRICIAN_TO + " TEXT NULL, " +
                        COLUMN_IS_WORK_WITH_ADULT + " INTEGER NOT NULL, " +
                        COLUMN_IS_WORK_WITH_PEDIATRICIAN + " INTEGER NOT NULL, " +
                        COLUMN_REMOTE_ID + " INTEGER NOT NULL, " +
                        COLUMN_RECORD_PREPAID_ONLY + " INTEGER NOT NULL, " +
                        "FOREIGN KEY (" + WORKER.COLUMN_WORKER_DOCTORS_ID + ") REFERENCES " + WORKER_DOCTOR.TABLE_NAME + "(" + WORKER_DOCTOR.COLUMN_ID + ") ON DELETE CASCADE, " +
                        "FOREIGN KEY (" + WORKER.COLUMN_CLINIC_ID + ") REFERENCES " + CLINIC.TABLE_NAME + "(" + CLINIC.COLUMN_ID + ") ON DELETE CASCADE" +
                        ");";
    }

    /**
     * Link table between workers and branches, keyed by (worker_id, branch_id), with _id again
     * naming the key constraint. It declares no foreign keys, so deleting a worker or a branch
     * leaves these rows until they are deleted explicitly. worker_id leads the key's index, so
     * lookups by worker_id can use it.
     */
    public static final class WORKER_BRANCH {
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_BRANCH_ID = "branch_id";
        public static final String COLUMN_WORKER_ID = "worker_id";

        public static final String TABLE_NAME = "WORKER_BRANCH";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_WORKER_ID + " INTEGER NOT NULL, " +
                        COLUMN_BRANCH_ID + " INTEGER NOT NULL, " +
                        "constraint " +
                        COLUMN_ID +
                        " primary key (" +
                        COLUMN_WORKER_ID + ", " +
                        COLUMN_BRANCH_ID +
                        "))";
    }

    /**
     * Same shape as WORKER_BRANCH. Each (worker_id, doctor_id) pair is stored at most once, there
     * are no foreign keys, and _id names the constraint.
     */
    public static final class WORKER_DOCTOR {
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_WORKER_ID = "worker_id";
        public static final String COLUMN_DOCTOR_ID = "doctor_id";

        public static final String TABLE_NAME = "WORKER_DOCTOR";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_WORKER_ID + " INTEGER NOT NULL, " +
                        COLUMN_DOCTOR_ID + " INTEGER NOT NULL, " +
                        "constraint " +
                        COLUMN_ID +
                        " primary key (" +
                        COLUMN_WORKER_ID + ", " +
                        COLUMN_DOCTOR_ID +
                        "))";
    }

    /**
     * Service table. COLUMN_ID is _ID in upper case. SQLite matches column names regardless of
     * case, so a query written with _id reaches the same column. With enforcement on, deleting a
     * doctor cascades to that doctor's services through doct_id.
     */
    public static final class SERVICE {
        public static final String COLUMN_ID = "_ID";
        public static final String COLUMN_SERV_TYPE_ID = "serv_type_id";
        public static final String COLUMN_DOCTOR_ID = "doct_id";
        public static final String COLUMN_SERV_GRP_ID = "serv_grp_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_CODE = "code";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_DURATION = "duration";
        public static final String COLUMN_DEADLINE = "deadline";
        public static final String COLUMN_NDS = "NDS";
        public static final String COLUMN_PRICE = "PRICE";
        public static final String COLUMN_MESSAGE_TO_PREPARE = "message_to_prepare";
        public static final String COLUMN_DAYS_TO_PREPARE = "day_to_prepare";

        public static final String TABLE_NAME = "SERVICE";

        /**
         * serv_type_id, doct_id, serv_grp_id and name are required. code, description, duration,
         * deadline, NDS, PRICE and the preparation message may be NULL. day_to_prepare has neither
         * NULL nor NOT NULL, which in SQLite leaves it nullable. PRICE is REAL, while duration and
         * NDS are INTEGER.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_SERV_TYPE_ID + " INTEGER NOT NULL, " +
                        COLUMN_DOCTOR_ID + " INTEGER NOT NULL, " +
                        COLUMN_SERV_GRP_ID + " INTEGER NOT NULL, " +
                        COLUMN_NAME + " TEXT NOT NULL, " +
                        COLUMN_CODE + " TEXT NULL, " +
                        COLUMN_DESCRIPTION + " TEXT NULL, " +
                        COLUMN_DURATION + " INTEGER NULL, " +
                        COLUMN_DEADLINE + " TEXT NULL, " +
                        COLUMN_NDS + " INTEGER NULL, " +
                        COLUMN_PRICE + " REAL NULL, " +
                        COLUMN_DAYS_TO_PREPARE + " INTEGER, " +
                        COLUMN_MESSAGE_TO_PREPARE + " TEXT NULL, " +
                        "FOREIGN KEY (" + SERVICE.COLUMN_DOCTOR_ID + ") REFERENCES " + DOCTOR.TABLE_NAME + "(" + DOCTOR.COLUMN_ID + ") ON DELETE CASCADE" +
                        ");";

        /**
         * Together with SQL_ADD_MESSAGE_TO_PREPARE_COLUMN, adds the preparation columns to a
         * SERVICE table that lacks them, and rows already present get NULL. Both statements fail
         * on a table made by SQL_CREATE_TABLE, which already includes these columns.
         */
        public static final String SQL_ADD_DAYS_TO_PREPARE_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                COLUMN_DAYS_TO_PREPARE + " INTEGER NULL;";

        public static final String SQL_ADD_MESSAGE_TO_PREPARE_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                COLUMN_MESSAGE_TO_PREPARE + " TEXT NULL;";

    }

    /**
     * The column names here are not final, so SQL_CREATE_TABLE is not a compile-time constant. It
     * is built once, when this class is initialised, from the values the fields hold at that
     * moment. Assigning the fields later does not change it.
     */
    public static final class SERVICE_GROUP {
        public static String COLUMN_ID = "_id";
        public static String COLUMN_NAME = "name";
        public static final String TABLE_NAME = "WORKER_DOCTOR";

        /**
         * The table declares no primary key or AUTOINCREMENT, so _id holds whatever each insert
         * supplies and may repeat.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                COLUMN_ID + " INTEGER NOT NULL, " +
                COLUMN_NAME + " TEXT NOT NULL); ";
    }

    /**
     * Each row carries a document_guid and a reception_guid as text. No foreign key ties
     * reception_guid to another table, so the database does not check that it matches anything.
     */
    public static final class RECEPTION_DOCUMENT {
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_RECEPTION_DOCUMENT_GUID = "document_guid";
        public static final String COLUMN_RECEPTION_RECORD_GUID = "reception_guid";
        public static final String COLUMN_TITLE = "document_title";
        public static final String COLUMN_FILE_NAME = "document_file_name";
        public static final String COLUMN_DATA = "document_data";
        public static final String COLUMN_HASH = "document_hash";
        public static final String COLUMN_DOCUMENT_PATH = "document_path";

        public static final String TABLE_NAME = "RECEPTION_DOCUMENT";

        /**
         * Projection of every column in table order, document_data included.
         */
        public static String[] allColumns = {
                COLUMN_ID,
                COLUMN_RECEPTION_DOCUMENT_GUID,
                COLUMN_RECEPTION_RECORD_GUID,
                COLUMN_TITLE,
                COLUMN_FILE_NAME,
                COLUMN_DATA,
                COLUMN_HASH,
                COLUMN_DOCUMENT_PATH};

        /**
         * The same list without document_data, seven names instead of eight. A query using it
         * reads the metadata and path without loading the BLOB.
         */
        public static String[] columns_without_documents = {
                COLUMN_ID,
                COLUMN_RECEPTION_DOCUMENT_GUID,
                COLUMN_RECEPTION_RECORD_GUID,
                COLUMN_TITLE,
                COLUMN_FILE_NAME,
                COLUMN_HASH,
                COLUMN_DOCUMENT_PATH};

        /**
         * guid columns, title, file name and hash are NOT NULL, while document_data (a BLOB) and
         * document_path are both nullable. A row can therefore exist with neither the bytes nor a
         * path.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_RECEPTION_DOCUMENT_GUID + " TEXT NOT NULL," +
                        COLUMN_RECEPTION_RECORD_GUID + " TEXT NOT NULL," +
                        COLUMN_TITLE + " TEXT NOT NULL," +
                        COLUMN_FILE_NAME + " TEXT NOT NULL," +
                        COLUMN_DATA + " BLOB NULL," +
                        COLUMN_HASH + " TEXT NOT NULL," +
                        COLUMN_DOCUMENT_PATH + " TEXT NULL); ";

        /**
         * Adds document_path to a RECEPTION_DOCUMENT table that lacks it, and existing rows get
         * NULL. It fails when the column already exists.
         */
        public static final String SQL_ADD_DOCUMENT_PATH_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                COLUMN_DOCUMENT_PATH + " TEXT NULL; ";

        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Name and value pairs per clinic, each with an integer setting__system column. Nothing makes
     * (setting_clinic_id, setting_name) unique, so one name can be stored twice for a clinic, and
     * a lookup by that name then returns both rows.
     */
    public static final class CLINIC_SETTINGS {
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_CLINIC_SETTING_CLINIC_ID = "setting_clinic_id";
        public static final String COLUMN_CLINIC_SETTING_NAME = "setting_name";
        public static final String COLUMN_CLINIC_SETTING_VALUE = "setting_value";
        public static final String COLUMN_CLINIC_SETTING_SYSTEM = "setting__system";

        public static final String TABLE_NAME = "CLINIC_SETTINGS";

        public static String[] allColumns = {
                COLUMN_ID,
                COLUMN_CLINIC_SETTING_CLINIC_ID,
                COLUMN_CLINIC_SETTING_NAME,
                COLUMN_CLINIC_SETTING_VALUE,
                COLUMN_CLINIC_SETTING_SYSTEM};

        /**
         * setting_value is NOT NULL TEXT, so numeric settings are stored as text. With enforcement
         * on, rows go away with their clinic through ON DELETE CASCADE. Without IF NOT EXISTS, the
         * statement errors when the table exists.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_CLINIC_SETTING_CLINIC_ID + " INTEGER NOT NULL, " +
                COLUMN_CLINIC_SETTING_NAME + " TEXT NOT NULL, " +
                COLUMN_CLINIC_SETTING_VALUE + " TEXT NOT NULL, " +
                COLUMN_CLINIC_SETTING_SYSTEM + " INTEGER NOT NULL, " +
                "FOREIGN KEY (" + COLUMN_CLINIC_SETTING_CLINIC_ID + ") REFERENCES " + CLINIC.TABLE_NAME + "(" + CLINIC.COLUMN_ID + ") ON DELETE CASCADE);";

        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Each row stores a date_time text, a clinic, a patient and the patient_phone. It also holds
     * is_success and is_finished flags that start at 0, an optional action_guid and message, and a
     * required source.
     */
    public static final class AUTHENTICATION_INFORMATION {
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_DATETIME = "date_time";
        public static final String COLUMN_CLINIC_ID = "clinic_id";
        public static final String COLUMN_IS_SUCCESS = "is_success";
        public static final String COLUMN_IS_FINISHED = "is_finished";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_PHONE = "patient_phone";
        public static final String COLUMN_ACTION_GUID = "action_guid";
        public static final String COLUMN_SOURCE = "source";
        public static final String COLUMN_MESSAGE = "message";

        public static final String TABLE_NAME = "AUTHENTICATION_INFORMATION";

        /**
         * Both foreign keys cascade, so with enforcement on, deleting either the patient or the
         * clinic removes the row. date_time is TEXT, so ordering by it compares strings; the order
         * follows time only when every value uses one fixed-width format.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_DATETIME + " TEXT NOT NULL, " +
                        COLUMN_CLINIC_ID + " INTEGER NOT NULL, " +
                        COLUMN_IS_SUCCESS + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_IS_FINISHED + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_PHONE + " TEXT  NOT NULL, " +
                        COLUMN_ACTION_GUID + " TEXT NULL, " +
                        COLUMN_SOURCE + " TEXT NOT NULL, " +
                        COLUMN_MESSAGE + " TEXT NULL, " +
                        "FOREIGN KEY (" + COLUMN_PATIENT_ID + ") REFERENCES " + PATIENT.TABLE_NAME + "(" + PATIENT.COLUMN_ID + ") ON DELETE CASCADE, FOREIGN KEY (" + COLUMN_CLINIC_ID + ") REFERENCES " + CLINIC.TABLE_NAME + "(" + CLINIC.COLUMN_ID + ") ON DELETE CASCADE" +
                        ");";

        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Each row holds rec_date and rec_time as text, worker and doctor as text, a duration, an
     * optional evaluation and comment, clinic, branch and patient ids, an original_id, and a sent
     * flag.
     */
    public static final class RECEPTION_RECORD_HISTORY {
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_DATE = "rec_date";
        public static final String COLUMN_TIME = "rec_time";
        public static final String COLUMN_WORKER = "rec_worker";
        public static final String COLUMN_DOCTOR = "rec_doctor";
        public static final String COLUMN_DURATION = "rec_duration";
        public static final String COLUMN_EVALUATION = "rec_evaluation";
        public static final String COLUMN_COMMENT = "rec_comment";
        public static final String COLUMN_CLINIC_ID = "clinic_id";
        public static final String COLUMN_BRANCH_ID = "branch_id";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_ORIGINAL_ID = "original_id";
        public static final String COLUMN_IS_SENT_EVALUATION = "is_sent_evaluetion";

        public static final String TABLE_NAME = "RECEPTION_RECORD_HISTORY";

        /**
         * rec_duration and is_sent_evaluetion default to 0, but SQL_ADD always lists both columns,
         * so those defaults never apply to its rows. A null model value arrives as an explicit
         * NULL, which NOT NULL rejects; the same holds for every other NOT NULL column. With
         * enforcement on, deleting the patient cascades the row away.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_DATE + " TEXT NOT NULL, " +
                        COLUMN_TIME + " TEXT NOT NULL, " +
                        COLUMN_WORKER + " TEXT NOT NULL, " +
                        COLUMN_DOCTOR + " TEXT NOT NULL, " +
                        COLUMN_DURATION + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_EVALUATION + " REAL NULL, " +
                        COLUMN_COMMENT + " TEXT NULL, " +
                        COLUMN_CLINIC_ID + " INTEGER NOT NULL, " +
                        COLUMN_BRANCH_ID + " INTEGER NOT NULL, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_ORIGINAL_ID + " INTEGER NOT NULL, " +
                        COLUMN_IS_SENT_EVALUATION + " INTEGER NOT NULL DEFAULT 0, " +
                        "FOREIGN KEY (" + COLUMN_BRANCH_ID + ") REFERENCES " + BRANCH.TABLE_NAME + "(" + BRANCH.COLUMN_ID + ") ON DELETE CASCADE," +
                        " FOREIGN KEY (" + COLUMN_CLINIC_ID + ") REFERENCES " + BRANCH.TABLE_NAME + "(" + BRANCH.COLUMN_CLINIC_ID + ") ON DELETE CASCADE," +
                        " FOREIGN KEY (" + COLUMN_PATIENT_ID + ") REFERENCES " + PATIENT.TABLE_NAME + "(" + PATIENT.COLUMN_ID + ") ON DELETE CASCADE" +
                        " );";

        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;

        // SQL queries
        /**
         * Получение строки с запросом на добавление записи о приёме во внутреннуюю бд
         *
         * @param model данные о приёме
         * @return строка с заранее сформированным запросом
         */
        public static String SQL_ADD(ReceptionDataModel model) {
            // The twelve columns and twelve values are paired by position, so reordering one list
            // without the other stores data in the wrong columns. A null evaluation or comment is
            // stored as NULL.
            return "INSERT INTO " + TABLE_NAME + " (" +
                    COLUMN_DATE + ", " +
                    COLUMN_TIME + ", " +
                    COLUMN_WORKER + ", " +
                    COLUMN_DOCTOR + ", " +
                    COLUMN_EVALUATION + ", " +
                    COLUMN_COMMENT + ", " +
                    COLUMN_CLINIC_ID + ", " +
                    COLUMN_BRANCH_ID + ", " +
                    COLUMN_PATIENT_ID + ", " +
                    COLUMN_ORIGINAL_ID + ", " +
                    COLUMN_DURATION + ", " +
                    COLUMN_IS_SENT_EVALUATION + ") VALUES (" +
                    quote(model.date) + "," +
                    quote(model.time) + "," +
                    quote(model.worker) + "," +
                    quote(model.doctor) + "," +
                    quote(model.evaluation) + "," +
                    quote(model.comment) + "," +
                    quote(model.clinic_id) + "," +
                    quote(model.branch_id) + "," +
                    quote(model.patient_id) + "," +
                    quote(model.originalId) + "," +
                    quote(model.duration) + "," + quote(model.is_sent) + ")";
        }
    }

    /**
     * Links a local patient to a clinic, with an optional barcode and a TEXT role. Nothing makes
     * (patient_id, clinic_id) unique, so a pair can be stored more than once. IDENTITY_DOCUMENT,
     * PATIENT_CONTRACT, PATIENT_ACTION and RECEPTION_SIGNING refer to its patient_id column, and
     * PATIENT_ACTION joins on it to fetch barcodes.
     */
    public static final class CLINIC_PATIENT {
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_BARCODE = "barcode";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_CLINIC_ID = "clinic_id";
        public static final String COLUMN_ROLE = "role";

        public static final String TABLE_NAME = "CLINIC_PATIENT";

        /**
         * With enforcement on, a row is removed when either its patient or its clinic is deleted.
         * No IF NOT EXISTS is given, so the statement errors if the table exists.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_BARCODE + " TEXT NULL, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_CLINIC_ID + " INTEGER NOT NULL, " +
                        COLUMN_ROLE + " TEXT NULL, " +
                        "FOREIGN KEY (" + COLUMN_PATIENT_ID + ") REFERENCES " + PATIENT.TABLE_NAME + "(" + PATIENT.COLUMN_ID + ") ON DELETE CASCADE," +
                        " FOREIGN KEY (" + COLUMN_CLINIC_ID + ") REFERENCES " + CLINIC.TABLE_NAME + "(" + CLINIC.COLUMN_ID + ") ON DELETE CASCADE" +
                        ");";

        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Notifications per clinic: title, content, start and optional end dates, shown and push
     * flags, an optional remote_id, and an image kept as text beside an image_exists flag. Each
     * also carries object and record references and an allowRecord flag.
     */
    public static final class NOTIFICATION {
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_CONTENT = "content";
        public static final String COLUMN_DATE_START = "date_start";
        public static final String COLUMN_DATE_END = "date_end";
        public static final String COLUMN_IS_SHOWN = "is_shown";
        public static final String COLUMN_IS_NEED_PUSH = "is_need_push";
        public static final String COLUMN_CLINIC_ID = "clinic_id";
        public static final String COLUMN_TYPE = "notification_type";
        public static final String COLUMN_MEMORANDUM_VALUE = "memorandum";
        public static final String COLUMN_REMOTE_ID = "remote_id";
        public static final String COLUMN_IMAGE_BASE64 = "image";
        public static final String COLUMN_IS_IMAGE_EXIST = "image_exists";
        public static final String COLUMN_OBJECT_TYPE = "object_type";
        public static final String COLUMN_OBJECT_ID = "object_id";
        public static final String COLUMN_USER_BARCODE = "user_barcode";
        public static final String COLUMN_RECORD_OBJECT_TYPE = "recordObjectType";
        public static final String COLUMN_RECORD_OBJECT_ID = "recordObjectID";
        public static final String COLUMN_ALLOW_RECORD = "allowRecord";

        public static final String TABLE_NAME = "NOTIFICATION";

        /**
         * The columns that the ALTER statements below add are already part of this CREATE, so a
         * fresh table has them from the start. is_shown, is_need_push, image_exists and
         * allowRecord default to 0. The clinic foreign key has no ON DELETE clause, so with
         * enforcement on, a clinic that still has notifications cannot be deleted.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_TITLE + " TEXT NOT NULL, " +
                        COLUMN_CONTENT + " TEXT NOT NULL, " +
                        COLUMN_DATE_START + " TEXT NOT NULL, " +
                        COLUMN_DATE_END + " TEXT NULL, " +
                        COLUMN_IS_SHOWN + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_IS_NEED_PUSH + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_CLINIC_ID + " INTEGER NOT NULL, " +
                        COLUMN_TYPE + " TEXT NOT NULL, " +
                        COLUMN_MEMORANDUM_VALUE + " TEXT NULL, " +
                        COLUMN_REMOTE_ID + " INTEGER NULL, " +
                        COLUMN_IS_IMAGE_EXIST + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_IMAGE_BASE64 + " TEXT NULL, " +
                        COLUMN_OBJECT_TYPE + " INTEGER NULL, " +
                        COLUMN_OBJECT_ID + " TEXT NULL, " +
                        COLUMN_USER_BARCODE + " TEXT NULL, " +
                        COLUMN_ALLOW_RECORD + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_RECORD_OBJECT_TYPE + " INTEGER NULL, " +
                        COLUMN_RECORD_OBJECT_ID + " INTEGER NULL, " +
                        "FOREIGN KEY (" + NOTIFICATION.COLUMN_CLINIC_ID + ") REFERENCES " + CLINIC.TABLE_NAME + "(" + CLINIC.COLUMN_ID + ")" +
                        ");";

        /**
         * This and the later ADD statements extend a NOTIFICATION table one column at a time, and
         * each fails if its column already exists. object_type and allowRecord carry DEFAULT 0, so
         * rows already present read 0 there. The columns added without a default read NULL.
         */
        public static final String SQL_ADD_OBJECT_TYPE_COLLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                COLUMN_OBJECT_TYPE + " INTEGER DEFAULT 0 NULL; ";

        public static final String SQL_ADD_OBJECT_ID_COLLUMN = "ALTER TABLE "+TABLE_NAME + " ADD COLUMN " +
                COLUMN_OBJECT_ID + " TEXT NULL; ";

        /**
         * Counts notifications whose is_shown is 0, across all clinics, and returns one row with
         * one column, 0 when nothing matches. count(_id) skips NULLs. _id is the rowid and is
         * never NULL, so the count equals the number of matching rows.
         */
        public static final String SQL_SELECT_UNREAD_COUNT = "SELECT count(" + COLUMN_ID + ") " +
                "FROM " + TABLE_NAME +
                " WHERE " + COLUMN_IS_SHOWN + "=0;";

        public static final String SQL_ADD_USER_BARCODE = "ALTER TABLE "+TABLE_NAME + " ADD COLUMN " +
                COLUMN_USER_BARCODE + " TEXT NULL; ";

        public static final String SQL_ADD_ALLOW_RECORD = "ALTER TABLE " + TABLE_NAME +
                " ADD COLUMN " + COLUMN_ALLOW_RECORD + " INTEGER DEFAULT 0 NULL; ";

        public static final String SQL_ADD_RECORD_OBJECT_TYPE = "ALTER TABLE "+TABLE_NAME + " ADD COLUMN " +
                COLUMN_RECORD_OBJECT_TYPE + " INTEGER NULL; ";

        public static final String SQL_ADD_RECORD_OBJECT_ID = "ALTER TABLE "+TABLE_NAME + " ADD COLUMN " +
                COLUMN_RECORD_OBJECT_ID + " INTEGER NULL; ";

        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * UNIQUE(patient_id) allows one identity document per patient, so a plain second insert for
     * the same patient fails. status is a required integer, and error holds optional text.
     */
    public static class IDENTITY_DOCUMENT {
        public static final String COLUMN_ID = "_ID";
        public static final String COLUMN_DOCTYPE = "doctype";
        public static final String COLUMN_SERIAL = "serial";
        public static final String COLUMN_NUMBER = "number";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_ORGANIZATION = "organization";
        public static final String COLUMN_ORGANIZATION_CODE = "organizationcode";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_ERROR = "error";
        public static final String COLUMN_SNILS = "snils";


        public static final String TABLE_NAME = "IDENTITY_DOCUMENT";

        /**
         * date is stored as INTEGER, not TEXT. snils and error carry neither NULL nor NOT NULL, so
         * they accept NULL. IF NOT EXISTS makes a rerun do nothing.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_DOCTYPE + " INTEGER NOT NULL, " +
                        COLUMN_SERIAL + " TEXT NOT NULL, " +
                        COLUMN_NUMBER + " TEXT NOT NULL, " +
                        COLUMN_DATE + " INTEGER NOT NULL, " +
                        COLUMN_ORGANIZATION + " TEXT NOT NULL, " +
                        COLUMN_ORGANIZATION_CODE + " TEXT NULL, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_SNILS + " TEXT, " +
                        COLUMN_STATUS + " INTEGER NOT NULL, " +
                        COLUMN_ERROR + " TEXT, " +
                        "FOREIGN KEY (" + IDENTITY_DOCUMENT.COLUMN_PATIENT_ID + ") REFERENCES " + CLINIC_PATIENT.TABLE_NAME + "(" + CLINIC_PATIENT.COLUMN_PATIENT_ID + ") ON DELETE CASCADE, " +
                        "UNIQUE(" + COLUMN_PATIENT_ID + ")" +
                        ");";
        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;
    }

    /**
     * Follows the IDENTITY_DOCUMENT pattern: UNIQUE allows at most one row per patient_id, status
     * is a required integer, and guid and error are optional text.
     */
    public static class PATIENT_CONTRACT {
        public static final String COLUMN_ID = "_ID";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_ERROR = "error";
        public static final String COLUMN_GUID = "guid";

        public static final String TABLE_NAME = "PATIENT_CONTRACT";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_GUID + " TEXT, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_STATUS + " INTEGER NOT NULL, " +
                        COLUMN_ERROR + " TEXT, " +
                        "FOREIGN KEY (" + PATIENT_CONTRACT.COLUMN_PATIENT_ID + ") REFERENCES " + CLINIC_PATIENT.TABLE_NAME + "(" + CLINIC_PATIENT.COLUMN_PATIENT_ID + ") ON DELETE CASCADE, " +
                        "UNIQUE(" + COLUMN_PATIENT_ID + ")" +
                        ");";
        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;
    }

    /**
     * Actions keyed by a text guid, each with a required integer type, a patient_id and an
     * optional ref_guid.
     */
    public static class PATIENT_ACTION {
        public static final String COLUMN_GUID = "guid";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_REF_GUID = "ref_guid";

        public static final String TABLE_NAME = "PATIENT_ACTION";

        /**
         * guid is a TEXT PRIMARY KEY and not the rowid, so SQLite keeps a separate unique index
         * for it and rejects a second row with the same guid.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_GUID + " TEXT PRIMARY KEY, " +
                        COLUMN_TYPE + " INTEGER NOT NULL, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_REF_GUID + " TEXT NULL, " +
                        "FOREIGN KEY (" + PATIENT_ACTION.COLUMN_PATIENT_ID + ") REFERENCES " + CLINIC_PATIENT.TABLE_NAME + "(" + CLINIC_PATIENT.COLUMN_PATIENT_ID + ") ON DELETE CASCADE" +
                        ");";

        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;

        /**
         * Returns CLINIC_PATIENT.barcode and PATIENT_ACTION.guid for every action joined on
         * patient_id, with no WHERE clause. The inner join drops actions whose patient has no
         * clinic link and repeats an action once per link. A patient linked to two clinics gives
         * two rows for one action, one per barcode. With no trailing semicolon, a caller can
         * append a WHERE or ORDER BY.
         */
        public static final String SQL_SELECT_ACTIVE_ACTIONS = "SELECT " + CLINIC_PATIENT.TABLE_NAME + "." + CLINIC_PATIENT.COLUMN_BARCODE +  ", " +
                TABLE_NAME + "." + COLUMN_GUID  +
                " FROM " + TABLE_NAME +
                " JOIN " + CLINIC_PATIENT.TABLE_NAME +
                " ON " + TABLE_NAME + "." + COLUMN_PATIENT_ID + "=" +
                CLINIC_PATIENT.TABLE_NAME + "." + CLINIC_PATIENT.COLUMN_PATIENT_ID;

        /**
         * Adds ref_guid to a PATIENT_ACTION table that lacks it. It fails when the column already
         * exists, as on a table built by SQL_CREATE_TABLE.
         */
        public static final String ADD_REF_GUID_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                COLUMN_REF_GUID + " TEXT NULL;";
    }

    /**
     * Rows keyed by a text guid. Each holds an action_guid as plain text with no foreign key, a
     * patient_id, an optional integer status, an is_repeat flag and optional error text.
     */
    public static class RECEPTION_SIGNING {
        public static final String COLUMN_GUID = "guid";
        public static final String COLUMN_ACTION_GUID = "action_guid";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_ERROR = "error";
        public static final String COLUMN_REPREAT = "is_repeat";

        public static final String TABLE_NAME = "RECEPTION_SIGNING";

        /**
         * SQLite has no separate BOOLEAN type, so is_repeat gets NUMERIC affinity, and values that
         * look like numbers are stored as numbers. It is NOT NULL without a default, so each
         * insert must supply it.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_GUID + " TEXT PRIMARY KEY, " +
                        COLUMN_ACTION_GUID + " TEXT NOT NULL, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_STATUS + " INTEGER, " +
                        COLUMN_REPREAT + " BOOLEAN NOT NULL, " +
                        COLUMN_ERROR + " TEXT, " +
                        "FOREIGN KEY (" + RECEPTION_SIGNING.COLUMN_PATIENT_ID + ") REFERENCES " + CLINIC_PATIENT.TABLE_NAME + "(" + CLINIC_PATIENT.COLUMN_PATIENT_ID + ") ON DELETE CASCADE" +
                        ");";

        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;
    }

    /**
     * A one-column set of patient ids. patient_id is INTEGER PRIMARY KEY, so it is the rowid and
     * each patient appears at most once. With enforcement on, the row goes away when its patient
     * is deleted.
     */
    public static class PATIENT_MAIN {
        public static final String COLUMN_PATIENT_ID = "patient_id";

        public static final String TABLE_NAME = "PATIENT_MAIN";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_PATIENT_ID + " INTEGER PRIMARY KEY, " +
                        "FOREIGN KEY (" + PATIENT_MAIN.COLUMN_PATIENT_ID + ") REFERENCES " + PATIENT.TABLE_NAME + "(" + PATIENT.COLUMN_ID + ") ON DELETE CASCADE" +
                        ");";

        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;
    }

    /**
     * Policies keyed by the text action_id. id is only a nullable INTEGER with no uniqueness.
     * company_id is resolved against DMS_ORGANIZATION by SQL_SELECT_DMS_POLICIES.
     */
    public static class DMS_POLICY {
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_ACTION_ID = "action_id";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_COMPANY_ID = "company_id";
        public static final String COLUMN_NUMBER = "number";
        public static final String COLUMN_DATE_START = "date_start";
        public static final String COLUMN_DATE_END = "date_end";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_ERROR = "error";

        public static final String TABLE_NAME = "DMS_POLICY";

        /**
         * company_id has no foreign key, so it may hold an id that is absent from
         * DMS_ORGANIZATION. patient_id does have one, and with enforcement on, the row cascades
         * away with its patient. status is required; number and both dates are optional text.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER, " +
                        COLUMN_ACTION_ID + " TEXT PRIMARY KEY, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_COMPANY_ID + " INTEGER NOT NULL, " +
                        COLUMN_NUMBER + " TEXT, " +
                        COLUMN_DATE_START + " TEXT, " +
                        COLUMN_DATE_END + " TEXT, " +
                        COLUMN_STATUS + " INTEGER NOT NULL, " +
                        COLUMN_ERROR + " TEXT, " +
                        "FOREIGN KEY (" + COLUMN_PATIENT_ID + ") REFERENCES " + PATIENT.TABLE_NAME + "(" + PATIENT.COLUMN_ID + ") ON DELETE CASCADE" +
                        ");";

        /**
         * Selects ten columns in a fixed order: id, action_id, patient_id, company_id,
         * organisation name, number, date_start, date_end, status, error. Read by index, the name
         * sits at position 4. Names are table-qualified because both tables have an id column. The
         * single ? takes a patient id. The LEFT JOIN keeps a policy with no matching organisation
         * and gives NULL for its name. Organisations marked deleted still match.
         */
        public static final String SQL_SELECT_DMS_POLICIES =
                "SELECT " + TABLE_NAME + "." + COLUMN_ID + ", " +
                TABLE_NAME + "." + COLUMN_ACTION_ID + ", " +
                TABLE_NAME + "." + COLUMN_PATIENT_ID + ", " +
                TABLE_NAME + "." + COLUMN_COMPANY_ID + ", " +
                DMS_ORGANIZATION.TABLE_NAME + "." + DMS_ORGANIZATION.COLUMN_NAME + ", " +
                TABLE_NAME + "." + COLUMN_NUMBER + ", " +
                TABLE_NAME + "." + COLUMN_DATE_START + ", " +
                TABLE_NAME + "." + COLUMN_DATE_END + ", " +
                TABLE_NAME + "." + COLUMN_STATUS + ", " +
                TABLE_NAME + "." + COLUMN_ERROR +
                " FROM " + TABLE_NAME +
                " LEFT JOIN " + DMS_ORGANIZATION.TABLE_NAME +
                " ON " + TABLE_NAME + "." + COLUMN_COMPANY_ID + " = " +
                        DMS_ORGANIZATION.TABLE_NAME + "." + DMS_ORGANIZATION.COLUMN_ID +
                " WHERE " + TABLE_NAME + "." + COLUMN_PATIENT_ID + "=?";

        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;
    }

    /**
     * Organisations keyed by an id the caller supplies (INTEGER PRIMARY KEY without
     * AUTOINCREMENT). Each has a required name, optional inn and address, and a required deleted
     * flag.
     */
    public static class DMS_ORGANIZATION {
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_INN = "inn";
        public static final String COLUMN_ADDRESS = "address";
        public static final String COLUMN_DELETED = "deleted";

        public static final String TABLE_NAME = "DMS_ORGANIZATION";

        /**
         * deleted is BOOLEAN NOT NULL without a default, so each insert must set it. Like
         * RECEPTION_SIGNING's is_repeat, it gets NUMERIC affinity.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY, " +
                        COLUMN_NAME + " TEXT NOT NULL, " +
                        COLUMN_INN + " TEXT, " +
                        COLUMN_ADDRESS + " TEXT, " +
                        COLUMN_DELETED + " BOOLEAN NOT NULL" +
                        ");";

        /**
         * No foreign key ties DMS_POLICY to this table, so dropping it leaves the policy rows in
         * place, and their joined name then comes back as NULL.
         */
        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;
    }
}
