/*
 * Wraps a prebuilt SQLite database file and reads and writes four tables: the single stored user
 * login, a list of recently viewed products, name/value settings and named resource strings. The
 * constructor opens the file only when the storage and internet permissions are all granted, and
 * every query or write then goes through the one shared connection. Lookup methods read at most
 * the first matching row, while saveRecent and userloginSave delete before they insert so that
 * each URL or login appears once. disConnection closes the connection when the caller is done.
 */
package com.welnovo.android.database

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import androidx.core.content.ContextCompat
import com.welnovo.android.config.CipherConversion
import com.welnovo.android.config.GlobalVariable
import com.welnovo.android.models.Resource

class DatabaseAdapter(_context: Context) {

    /**
     * Stays null when a permission is missing; every method except disConnection dereferences it
     * with !!, so they throw NullPointerException in that case.
     */
    private var mSqliteDatabase: SQLiteDatabase? = null

    init {
        // The database is only opened when all three permissions are granted
        if (ContextCompat.checkSelfPermission(_context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                _context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                _context,
                Manifest.permission.INTERNET
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            this.mSqliteDatabase = null
        } else {
            // On Android 6.0 and lower, the file path is built from
            // CMAssetBundle.getAppPackagePath plus the database name.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                this.mSqliteDatabase =
                    SQLiteDatabase.openDatabase(
                        CMAssetBundle.getAppPackagePath(_context) + "/" + GlobalVariable.DATABASE_NAME,
                        null,
                        SQLiteDatabase.NO_LOCALIZED_COLLATORS
                    )
            } else {
                // Newer versions use the app's standard database directory. In both branches the
                // flag opens read-write without CREATE_IF_NECESSARY, so the file must already
                // exist there.
                val mDBFile = _context.getDatabasePath(GlobalVariable.DATABASE_NAME)
                this.mSqliteDatabase =
                    SQLiteDatabase.openDatabase(mDBFile.path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            }
        }
    }

    /**
     * Returns the first row of the login table as a UserLogin, or null when the table is empty;
     * the password comes back exactly as stored, not decrypted.
     */
    fun getUserlogin(): UserLogin? {

        var userlogin: UserLogin? = null;

        val columns = arrayOf(
            GlobalVariable.COLUMN_USERID,
            GlobalVariable.COLUMN_USERNAME,
            GlobalVariable.COLUMN_PASSWORD,
            GlobalVariable.COLUMN_ROLE,
            GlobalVariable.COLUMN_USERLOGIN_NAME,
            GlobalVariable.COLUMN_ADDRESS,
            GlobalVariable.COLUMN_PHONE
        )

        val cursor: Cursor = mSqliteDatabase!!.query(
            GlobalVariable.TABLE_USERLOGIN, columns, null, null, null, null, null
        )

        // The body returns on its first pass, so this behaves as an if: a non-empty cursor yields
        // its first row and an empty one falls through to return null.
        while (cursor.moveToFirst()) {
            val userid: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_USERID))
            val username: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_USERNAME))
            val password: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_PASSWORD))
            val role: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_ROLE))
            val name: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_USERLOGIN_NAME))
            val address: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_ADDRESS))
            val phone: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_PHONE))

            userlogin = UserLogin(userid, username, password, role, name, address, phone)
            cursor.close()
            return userlogin;
        }

        cursor.close()
        return userlogin;
    }

    /**
     * Returns every recent row, newest first, so index 0 is the latest entry; saveRecent relies on
     * this order to trim.
     */
    fun getRecent(): ArrayList<Recent> {

        val recentsList: ArrayList<Recent> = ArrayList<Recent>()

        val columns = arrayOf(
            GlobalVariable.COLUMN_ID,
            GlobalVariable.COLUMN_PRODUCT_NAME,
            GlobalVariable.COLUMN_MAIN_IMAGE,
            GlobalVariable.COLUMN_URL,
            GlobalVariable.COLUMN_YUAN,
            GlobalVariable.COLUMN_BAHT
        )

        val cursor: Cursor = mSqliteDatabase!!.query(
            GlobalVariable.TABLE_RECENT, columns, null, null, null, null, GlobalVariable.COLUMN_ID + " DESC"
        )

        while (cursor.moveToNext()) {
            val id: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_ID))

            val product_name: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_PRODUCT_NAME))
            val main_image: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_MAIN_IMAGE))
            val url: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_URL))
            val yuan: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_YUAN))
            val baht: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_BAHT))

            recentsList.add(Recent(id, product_name, url, main_image, yuan, baht));
        }

        cursor.close()
        return recentsList;
    }

    /**
     * Records a viewed product, moving it to the newest position and keeping the list at ten
     * entries.
     */
    fun saveRecent(data: Recent) {
        // Removing any row with the same URL first keeps each URL in the list once, so viewing a
        // product again replaces its entry instead of adding a duplicate.
        deleteRecent(data);
        val cv = ContentValues()
        cv.put(GlobalVariable.COLUMN_PRODUCT_NAME, data.product_name)
        cv.put(GlobalVariable.COLUMN_URL, data.url)
        cv.put(GlobalVariable.COLUMN_MAIN_IMAGE, data.main_image)
        cv.put(GlobalVariable.COLUMN_BAHT, data.baht)
        cv.put(GlobalVariable.COLUMN_YUAN, data.yuan)

        mSqliteDatabase!!.insert(GlobalVariable.TABLE_RECENT, null, cv)

        // The list is re-read after the insert, so it includes the new row in the newest-first
        // order.
        val recents: ArrayList<Recent> = getRecent()

        val recentsSize: Int = recents.size

        // Keep only the ten newest entries
        if (recentsSize > 10) {
            // For example, 12 rows give indices 10 and 11, the two oldest, which are deleted and
            // leave ten.
            for (i: Int in 10 until recentsSize) {
                deleteRecent(recents.get(i));
            }
        }
    }

    /**
     * Matches on URL only, so it removes every row with that URL whatever its id or prices.
     */
    private fun deleteRecent(_recent: Recent) {
        mSqliteDatabase!!.delete(
            GlobalVariable.TABLE_RECENT,
            GlobalVariable.COLUMN_URL + " = ?",
            arrayOf(_recent.url)
        )
    }

    /**
     * Updates the row when one with this name exists, otherwise inserts it, so each setting name
     * keeps one row.
     */
    fun saveSetting(data: SettingDatabase) {
        var settingDB: SettingDatabase?

        settingDB = getSetting(data.name)

        val cv = ContentValues()
        cv.put(GlobalVariable.COLUMN_NAME, data.name)
        cv.put(GlobalVariable.COLUMN_VALUE, data.value)

        if (settingDB == null) {
            mSqliteDatabase!!.insert(GlobalVariable.TABLE_SETTINGS, null, cv)
        } else {
            val str = GlobalVariable.COLUMN_NAME + "= ?"
            mSqliteDatabase!!.update(
                GlobalVariable.TABLE_SETTINGS,
                cv,
                str,
                arrayOf(data.name)
            )

        }
    }

    /**
     * Returns the first row whose name equals key, or null when none matches; the loop returns on
     * its first pass.
     */
    fun getSetting(key: String): SettingDatabase? {

        var settingDatabase: SettingDatabase? = null

        val columns = arrayOf(
            GlobalVariable.COLUMN_NAME,
            GlobalVariable.COLUMN_VALUE
        )

        val str = GlobalVariable.COLUMN_NAME + "= ?"

        val cursor: Cursor = mSqliteDatabase!!.query(
            GlobalVariable.TABLE_SETTINGS, columns, str, arrayOf(key), null, null, null
        )

        while (cursor.moveToFirst()) {
            val name: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_NAME))
            val value: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_VALUE))

            settingDatabase = SettingDatabase(name, value)
            cursor.close()
            return settingDatabase
        }

        cursor.close()
        return settingDatabase
    }

    /**
     * Reads only the user id column of the first login row, or returns null when no one is stored.
     */
    fun getUserIdLogin(): String? {
        val columns = arrayOf(
            GlobalVariable.COLUMN_USERID
        )

        val cursor: Cursor = mSqliteDatabase!!.query(
            GlobalVariable.TABLE_USERLOGIN, columns, null, null, null, null, null
        )

        while (cursor.moveToFirst()) {
            val userid = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_USERID))
            cursor.close()
            return userid
        }

        cursor.close()
        return null

    }

    /**
     * Replaces any stored login with this one, so the table holds at most one row after each call.
     */
    fun userloginSave(userId: String, username: String, password: String, role: String, name: String, address: String, phone: String) {
        // Clearing the whole table first is what keeps getUserlogin and getUserIdLogin reading
        // this user rather than an older one.
        this.userloginDelete();

        // Only the password is passed through CipherConversion.encrypt; the other fields are
        // stored as given.
        val enPassword: String = CipherConversion.encrypt(password)

        val cv = ContentValues()

        cv.put(GlobalVariable.COLUMN_USERID, userId)
        cv.put(GlobalVariable.COLUMN_USERNAME, username)
        cv.put(GlobalVariable.COLUMN_PASSWORD, enPassword)
        cv.put(GlobalVariable.COLUMN_ROLE, role)
        cv.put(GlobalVariable.COLUMN_USERLOGIN_NAME, name)
        cv.put(GlobalVariable.COLUMN_ADDRESS, address)
        cv.put(GlobalVariable.COLUMN_PHONE, phone)

        mSqliteDatabase!!.insert(GlobalVariable.TABLE_USERLOGIN, null, cv)
    }

    fun userloginDelete() {
        mSqliteDatabase!!.delete(
            GlobalVariable.TABLE_USERLOGIN,
            null,
            null
        )
    }

    /**
     * Inserts without checking for an existing name, so calling it twice for one name stores two
     * rows; resourceQuery then returns only the first.
     */
    fun resourceInsert(data: Resource) {

        val cv = ContentValues()
        cv.put(GlobalVariable.COLUMN_NAME, data.name)
        cv.put(GlobalVariable.COLUMN_RESOURCE, data.resource)
        mSqliteDatabase!!.insert(GlobalVariable.TABLE_RESOURCE, null, cv)
    }

    /**
     * Rewrites every row whose name matches; when none matches, nothing changes and no row is
     * added.
     */
    fun resourceUpdate(data: Resource) {
        val cv = ContentValues()
        cv.put(GlobalVariable.COLUMN_NAME, data.name)
        cv.put(GlobalVariable.COLUMN_RESOURCE, data.resource)
        val str = GlobalVariable.COLUMN_NAME + "= ?"
        mSqliteDatabase!!.update(GlobalVariable.TABLE_RESOURCE, cv, str, arrayOf(data.name))
    }

    /**
     * Removes all resource rows, since no where clause is given.
     */
    fun resourceDelete() {
        mSqliteDatabase!!.delete(
            GlobalVariable.TABLE_RESOURCE,
            null,
            null
        )
    }

    /**
     * Returns the first resource row with this name, or null when none matches.
     */
    fun resourceQuery(name: String): Resource? {

        var res: Resource? = null;

        val columns = arrayOf(
            GlobalVariable.COLUMN_NAME, GlobalVariable.COLUMN_RESOURCE
        )

        val cursor: Cursor = mSqliteDatabase!!.query(
            GlobalVariable.TABLE_RESOURCE, columns, GlobalVariable.COLUMN_NAME +
                    " = ?", arrayOf(name), null, null, null
        )

        while (cursor.moveToFirst()) {
            val _name: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_NAME))
            val _resource: String = cursor.getString(cursor.getColumnIndex(GlobalVariable.COLUMN_RESOURCE))

            res = Resource(_name, _resource);
            cursor.close()
            return res;
        }

        cursor.close()
        return res;
    }

    /**
     * Does nothing when the constructor never opened the database.
     */
    fun disConnection() {
        mSqliteDatabase?.close();
    }


}
