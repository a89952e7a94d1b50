/*
 * Stand-in for the wallet app's content provider (authority com.vivo.pay.nfc), which is a separate
 * app on the phone. It answers the three queries the widget makes from a small text file (see
 * stubs/data/wallet-*.txt): queryBusCards (one row per card: aid, cardType, cardName, balance in
 * cents, supported cities), queryAddress (the locality) and nfcWidgetPermission ("1" = allowed).
 * The file is read on every query, so a changed balance shows on the next read.
 */
package standin.wallet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class WalletProvider extends ContentProvider {
    public static final String AUTHORITY = "com.vivo.pay.nfc";

    /** The data file the run gives the wallet. */
    public static volatile Path dataFile;
    /** Every query the widget made: path and selection. */
    public static final List<String> queries = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String path = uri.getLastPathSegment();
        synchronized (queries) {
            queries.add(path + " (" + selection + ")");
        }
        List<String> lines = readData();
        switch (String.valueOf(path)) {
            case "queryBusCards": {
                MatrixCursor cursor = new MatrixCursor(
                        new String[]{"aid", "cardType", "cardName", "balance", "sptCities"});
                for (String line : lines) {
                    if (line.startsWith("card=")) {
                        String[] f = line.substring(5).split("\\|", -1);
                        cursor.addRow(new Object[]{f[0], f[1], f[2], f[3], f.length > 4 ? f[4] : ""});
                    }
                }
                return cursor;
            }
            case "queryAddress":
                return single("locality", value(lines, "address"));
            case "nfcWidgetPermission":
                return single("permission", value(lines, "permission"));
            default:
                return null;
        }
    }

    /** What the wallet does after a card is used at a gate: it stores the card's new balance. */
    public static void setBalance(String aid, long balanceCents) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.startsWith("card=" + aid + "|")) {
                String[] f = line.substring(5).split("\\|", -1);
                f[3] = String.valueOf(balanceCents);
                line = "card=" + String.join("|", f);
            }
            out.add(line);
        }
        Files.write(dataFile, out, StandardCharsets.UTF_8);
    }

    /** A setting of the data file (key=value), or null. */
    public static String value(String key) {
        return value(readData(), key);
    }

    private static MatrixCursor single(String column, String value) {
        MatrixCursor cursor = new MatrixCursor(new String[]{column});
        if (value != null) {
            cursor.addRow(new Object[]{value});
        }
        return cursor;
    }

    private static String value(List<String> lines, String key) {
        for (String line : lines) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }

    private static List<String> readData() {
        List<String> lines = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("wallet data file unreadable: " + dataFile, e);
        }
        return lines;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
