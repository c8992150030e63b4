/*
 * Reads and writes whole files and streams as bytes or JSON. The raw-resource reader goes through
 * readInputstream and swallows errors by returning null. The File-based JSON reader and writer
 * throw their errors to the caller. readFile loads a whole file in one piece with
 * RandomAccessFile. JSON text is converted with the platform default charset in both directions.
 */
package nl.jalsatia.social.helper;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class IOUtils {

    /**
     * Returns null if reading or parsing fails, and closes the resource stream in every case. The
     * bytes are decoded with the default charset.
     */
    public static JSONObject readJsonFile(Context context, int rawResource){
        JSONObject jsonObject = null;
        InputStream inputStream;
        byte data[];
        String str_json;
        inputStream = context.getResources().openRawResource(rawResource);
        try {
            data = readInputstream(inputStream);
            str_json = new String(data);
            jsonObject = new JSONObject(str_json);
        } catch (Exception ex) {
            L.e("Reading json failed", ex);
        } finally {
            try{
                inputStream.close();
            } catch(IOException ie){
                L.e("Closing json failed", ie);
            }
        }
        return jsonObject;
    }


    /**
     * Read file into JsonObject
     */
    public static JSONObject readJsonFile(File file)
            throws IOException, JSONException {
        byte[] data = readFile(file);
        // writeJsonFile encodes with the same default charset, so a file written and read back on
        // one device round-trips.
        String str_json = new String(data, Charset.defaultCharset());
        return new JSONObject(str_json);
    }

    /** Write json to filestream */
    public static void writeJsonFile(File outputFile, JSONObject jsonObject)
            throws IOException, JSONException {
        // Truncates an existing file. Errors while writing are logged and thrown on, so the
        // caller does not go on with a truncated file.
        FileOutputStream outputStream = new FileOutputStream(outputFile);
        try {
            outputStream.write(jsonObject.toString().getBytes(Charset.defaultCharset()));
        } catch(Exception e){
            L.e("", e);
            throw e;
        } finally {
            // The stream is closed even when writing fails, and a close failure is thrown to the
            // caller.
            outputStream.close();
        }
    }

    /** Read without stream */
    public static byte[] readFile(String path) throws IOException {
        return readFile(new File(path));
    }

    /** Read with RandomAccessFile */
    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            // A file of 2^31 bytes or more changes value under the int cast; for example,
            // 3,000,000,000 wraps to a negative number. The mismatch check then throws before any
            // array is allocated.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            // readFully fills the whole array, or throws EOFException if the file turns out
            // shorter than the length read.
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    /**
     * Read inputstream
     */
    public static byte[] readInputstream(InputStream inStream) throws IOException {
        // Copies one byte at a time through a BufferedInputStream into a buffer that starts at
        // 1024 bytes and grows as needed, until read returns -1. The input stream is not closed
        // here; readJsonFile closes it itself.
        int b;
        BufferedInputStream bi;
        ByteArrayOutputStream bo;
        bi = new BufferedInputStream(inStream);
        // Create byte buffer
        bo = new ByteArrayOutputStream(1024);
        // Pipe stream
        while ((b = bi.read()) != -1)
            bo.write((byte) b);
        return bo.toByteArray();
    }
}
