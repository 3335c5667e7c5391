/*
 * Gives the app one SQLite database file. createDataBase copies the packaged asset into the app's
 * database path only when no file is there yet. openDataBase then opens that file and keeps the
 * handle so close can release it. On a fresh install createDataBase must run first, or the open
 * finds no file.
 */
package com.pelnetra;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the read-only world database. On first use it is copied from the asset of the same name
 * (R.string.database_name) into the app's database folder.
 */
public class DataBaseHelper {

	private final Context context;
	private final File dbFile;
	private SQLiteDatabase myDataBase;

	public DataBaseHelper(Context context) {
		this.context = context;
		dbFile = context.getDatabasePath(context.getString(R.string.database_name));
	}

	// Copies the shipped database once; an existing copy is kept.
	public void createDataBase() throws IOException {
		if (dbFile.exists())
			return;
		// The database folder may not exist yet on a fresh install, and the output stream could
		// not create the file without it.
		dbFile.getParentFile().mkdirs();
		InputStream in = context.getAssets().open(dbFile.getName());
		OutputStream out = new FileOutputStream(dbFile);
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		out.close();
		in.close();
	}

	public SQLiteDatabase openDataBase() {
		myDataBase = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		return myDataBase;
	}

	public void close() {
		if (myDataBase != null)
			myDataBase.close();
	}
}
