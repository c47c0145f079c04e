/*
 * Parses an INI-style .sys file found in a folder into a Bundle of per-section Bundles holding
 * string key/value pairs. readSysFile locates the file with findSysFile, reads it as Shift_JIS
 * line by line, and returns whatever it has collected. A read error partway through therefore
 * yields a partial result, and a failure before reading yields an empty Bundle.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ogsc.settings;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ixdadex.healthcare.communicationlibrary.ogsc.OGSCLogger;
import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog;

/**
 * sys ファイルを解析する .
 */
public final class SysFileReader {
    private static final String TAG = "b";

    /**
     * パターンに使用する正規表現（セクション情報）.
     */
    private static final Pattern sectionPattern = Pattern.compile("^\\[(.+)\\]");
    /**
     * パターンに使用する正規表現（値）.
     */
    private static final Pattern keyValuePattern = Pattern.compile("(.+)=(.+)");

    /**
     * .sysファイルを読み込む.
     * 
     * @param folderPath
     *            ファイルがあるフォルダパス
     * @return Bundle 読み込んだ情報
     */
    public static Bundle readSysFile(String folderPath) {
        Bundle sysInfoBundle = new Bundle();
        if ((folderPath == null) || (folderPath.isEmpty())) {
            OGSCLogger.logError(TAG, DebugLog.eLogKind.M, "folderPath is none.");
            return sysInfoBundle;
        }

        String filePath = findSysFile(folderPath);
        if ((filePath == null) || (filePath.isEmpty())) {
            OGSCLogger.logError(TAG, DebugLog.eLogKind.M, "filePath is none.");
            return sysInfoBundle;
        }

        BufferedReader bufferedReader = null;
        try {
            // Key/value lines before the first section header go into this initial Bundle, which
            // is never added to the result, so those pairs are dropped.
            Bundle sectionBundle = new Bundle();

            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "SJIS"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Only lines that start with ';' are comments. A ';' later in a line stays part of
                // the value.
                if (line.startsWith(";")) {
                    continue;
                }
                Matcher sectionMatcher = sectionPattern.matcher(line);
                if (sectionMatcher.find()) {
                    String sectionName = sectionMatcher.group(1);
                    // A repeated section name replaces the earlier section, because a fresh Bundle
                    // is stored under the same key.
                    sectionBundle = new Bundle();
                    sysInfoBundle.putBundle(sectionName, sectionBundle);
                } else {
                    // Both groups need at least one character, so "key=" is ignored. The first
                    // group is greedy, so "a=b=c" gives key "a=b" and value "c". A repeated key
                    // keeps its last value.
                    Matcher infoMatcher = keyValuePattern.matcher(line);
                    if (infoMatcher.find()) {
                        sectionBundle.putString(infoMatcher.group(1), infoMatcher.group(2));
                    }
                }
            }
        } catch (FileNotFoundException e) {
            OGSCLogger.logError(TAG, DebugLog.eLogKind.M, "FileNotFoundException:", e.getMessage());
        } catch (IOException e) {
            OGSCLogger.logError(TAG, DebugLog.eLogKind.M, "IOException:", e.getMessage());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    OGSCLogger.logError(TAG, DebugLog.eLogKind.M, "close:", e.getMessage());
                }
            }
        }
        return sysInfoBundle;
    }

    /**
     * 名前に".sys"を含むファイルを探す.
     * 
     * @param folder
     *            フォルダ名
     * @return フルパス
     */
    private static String findSysFile(String folder) {
        File file = new File(folder);
        File[] listFiles = file.listFiles();
        String returnStr = null;
        String fileName = null;
        if (listFiles != null) {
            // Takes the first regular file, in listFiles order, whose name contains ".sys"
            // anywhere, so "x.sys.bak" also qualifies. listFiles gives no ordering guarantee, and
            // it returns null when the folder cannot be listed, which makes the result null.
            for (File file2 : listFiles) {
                if (file2.isFile() && file2.getName().contains(".sys")) {
                    fileName = file2.getName();
                    break;
                }
            }
        }

        if (fileName != null) {
            returnStr = folder + "/" + fileName;
        }
        return returnStr;
    }
}
