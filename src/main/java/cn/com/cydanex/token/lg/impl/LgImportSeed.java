/*
 * Loads token seed records from an XML seed file into memory, then hands them out one at a time.
 * open builds a LgTokenDriver from the driver type mapped to deviceId and from optional key files,
 * then streams the XML with StAX. On each closing Secret element it builds a token from the values
 * gathered so far and stores a six-string record. getNextSeed walks those records with a cursor,
 * bounded by the TotalCount read from the file, and close resets the cursor and drops the records;
 * open must run first, since only it fills seeds and seedNum.
 */
package cn.com.cydanex.token.lg.impl;

import cn.com.cydanex.token.lg.AbstractImportSeed;
import cn.com.cydanex.token.lg.LgToken;
import cn.com.cydanex.token.lg.LgTokenDriver;
import cn.com.cydanex.token.lg.LgTokenException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * 导入种子实现
 * 
 */
public class LgImportSeed extends AbstractImportSeed {

    /**
     * Count taken from the file's TotalCount; it stays 0 if no XmlInformation element is read, and
     * then getNextSeed returns null at once.
     */
    private int seedNum;
    /**
     * Records built in open, each {"0", deviceSn, pdata, deviceSn, birth date, death date}.
     */
    private List seeds = new ArrayList();
    /**
     * Cursor into seeds for getNextSeed; close sets it back to 0.
     */
    private int ns = 0;
    private LgTokenDriver lgTokenDriver = null;

    @Override
    public int open(String filePath, String deviceId, String keyFiles) throws LgTokenException {

        String driverName = this.getProperties().getProperty(deviceId);
        Properties conf = new Properties();
        conf.setProperty("type", driverName);

        // The directory prefix, slash included, is the base for relative key file names, e.g.
        // "/data/seeds.xml" gives "/data/".
        if (filePath.indexOf("/") == -1) {
            throw new IllegalArgumentException("Seed path invalid,filePath:" + filePath);
        }

        setKeys(conf, keyFiles, filePath.substring(0, filePath.lastIndexOf("/") + 1));

        // Built before parsing and rebuilt at the EncryptionMethod element if the salt differs, so
        // that element must come before the Secret elements for its salt to apply to them.
        lgTokenDriver = LgTokenDriver.getInstance(conf);

        String deviceSn = null;
        String seed = null;
        String birth = null;
        String death = null;
        String mac = null;

        XMLInputFactory factory = XMLInputFactory.newInstance();
        // External entities are turned off so the parser does not load resources that the seed
        // file refers to.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        int event;
        XMLStreamReader reader;
        String tag;
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(filePath);
            reader = factory.createXMLStreamReader(fileReader);
            while (reader.hasNext()) {
                event = reader.next();
                if (event == XMLStreamReader.START_ELEMENT) {
                    tag = reader.getLocalName();
                    if ("Secret".equals(tag)) {
                        // These values are not reset between Secret elements, so each record uses
                        // the latest ones read.
                        deviceSn = reader.getAttributeValue(null, "SecretId");
                        continue;
                    }
                    if ("Data".equals(tag)) {
                        String dataName = reader.getAttributeValue(null, "Name");
                        if ("SECRET".equals(dataName)) {
                            // The secret is split over two consecutive Value elements and joined,
                            // e.g. "ab" and "cd" give "abcd"; a missing Value adds an empty
                            // string.
                            seed = readerTagText(reader, "Value");
                            seed += readerTagText(reader, "Value");
                            continue;
                        }
                        if ("DATE".equals(dataName)) {
                            // The first Value is the birth time and the second the death time,
                            // both in epoch seconds as format expects.
                            birth = readerTagText(reader, "Value");
                            death = readerTagText(reader, "Value");
                            continue;
                        }
                        continue;
                    }
                    if ("EncryptionMethod".equals(tag)) {
                        String salt = readerTagText(reader, "PBESalt");
                        // Only a salt other than this fixed default is put into conf, and the
                        // driver is then rebuilt with it.
                        if (!"000102030405060708090A0B0C0D0E0F10111213".equals(salt)) {
                            conf.put("iseed_salt", salt);
                            lgTokenDriver = LgTokenDriver.getInstance(conf);
                        }
                        continue;
                    }
                    if ("XmlInformation".equals(tag)) {
                        // StartID is read and dropped so that the next tag read is TotalCount.
                        readerTagText(reader, "StartID");
                        String totalCount = readerTagText(reader, "TotalCount");
                        seedNum = Integer.parseInt(totalCount);
                        continue;
                    }
                    // 其它数据元素
                    continue;
                }

                if (event == XMLStreamReader.END_ELEMENT) {
                    tag = reader.getLocalName();
                    if ("Secret".equals(tag)) {
                        // A record is built only when the Secret element closes, after its id,
                        // secret and dates have been read.
                        LgToken lt = lgTokenDriver.retrieveToken(deviceSn, seed, birth, death, mac);
                        if (importEnble) {
                            lt.enable(0L, null, importEnblePin);
                        }

                        // The driver decides the pdata size; encPdata fills the buffer, which is
                        // then turned into a String with the platform default charset.
                        byte[] pdata = new byte[lgTokenDriver.getPdataLength()];
                        lt.encPdata(pdata);
                        seeds.add(new String[] { "0", deviceSn, new String(pdata), deviceSn, format(birth), format(death) });
                        continue;
                    }
                    continue;
                }

            }
            reader.close();
            return 0;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (XMLStreamException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            // closing the stream reader does not close the underlying file
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Moves to the next start or end tag, skipping whitespace, and returns the element text only
     * if it is a start tag named tag; otherwise it returns an empty string. After a match the
     * reader sits on that element's end tag, so successive calls read sibling elements in order.
     */
    private static String readerTagText(XMLStreamReader reader, String tag) throws XMLStreamException {
        if (reader.nextTag() == XMLStreamReader.START_ELEMENT) {
            String t = reader.getLocalName();
            if (tag.equals(t)) {
                return reader.getElementText();
            } else {
                return "";
            }
        } else
            return "";
    }

    @Override
    public void close() {
        // Only the cursor and the records are cleared; seedNum keeps the last file's count.
        this.ns = 0;
        //clear
        if(seeds!=null&&!seeds.isEmpty())
            seeds.clear();
    }

    @Override
    public String[] getNextSeed() throws LgTokenException {
        String[] seed = null;
        // Once seedNum records, or all that the file holds, are handed out, this returns null.
        if (ns < seedNum && ns < seeds.size()) {
            seed = (String[]) seeds.get(ns++);
        } else {
            new RuntimeException("the seeds total :" + seedNum + ", has got " + seedNum);
        }
        return seed;
    }

    @Override
    public int getSeedNum() {
        return seedNum;
    }

    public LgTokenDriver getLgTokenDriver() {
        return lgTokenDriver;
    }

    /*---------------------------keycore-----------------------------------*/
    private void setKeys(Properties conf, String keyFiles, String rootPath) throws RuntimeException {
        if (keyFiles == null || keyFiles.trim().length() == 0) {
            return;
        }

        // Key file names are separated by "$", or by "$$" when that appears after the first
        // character.
        String[] keys = keyFiles.split("\\$");
        if (keyFiles.indexOf("$$") > 0) {
            keys = keyFiles.split("\\$\\$");
        }
        // The count is taken before paths are resolved: one name sets only the master key, two
        // also set the IV, and any other count sets nothing.
        int size = keys.length;

        keys = setKeyFiles(rootPath, keys);
        try {
            byte[] keyBytes;
            int len;
            switch (size) {

            case 1:
                // The master key is read as text from at most 100 bytes of the file.
                keyBytes = new byte[100];
                len = readKey(keys[0], keyBytes);
                conf.put("iseed_mk", new String(keyBytes, 0, len));
                break;
            case 2:
                keyBytes = new byte[100];
                len = readKey(keys[0], keyBytes);
                conf.put("iseed_mk", new String(keyBytes, 0, len));
                // The IV is stored as 16 raw bytes; a shorter or missing file leaves the rest
                // zero.
                keyBytes = new byte[16];
                readKey(keys[1], keyBytes);
                conf.put("iseed_iv", keyBytes);
                break;
            default:

            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Names without a slash are taken as relative to rootPath; the array is changed in place and
     * returned.
     */
    private String[] setKeyFiles(String rootPath, String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].indexOf("/") == -1) {
                keys[i] = rootPath + keys[i];
            }
        }
        return keys;
    }

    private int readKey(String path, byte[] buffer) throws IOException {
        // A blank path, a missing or an empty file yields 0 bytes. Otherwise a single read fills at
        // most buffer.length bytes.
        if (path == null || path.trim().length() == 0) {
            return 0;
        }
        File file = new File(path);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                return Math.max(in.read(buffer), 0);
            }
        }
        return 0;
    }

    private static String format(String date) {
        if (date == null) {
            // A null date, as when no DATE element has been read yet, fails the import.
            throw new LgTokenException("Seed file  found not date");
        }

        // The value is epoch seconds scaled to milliseconds and formatted in the JVM default time
        // zone, e.g. "86400" gives 1970-01-02 in UTC; non-numeric text throws
        // NumberFormatException.
        Date d = new Date(Long.parseLong(date) * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(d);
    }

}
