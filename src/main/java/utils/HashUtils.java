package utils;

/**
 * Text checks for download urls and their md5 hashes.
 */
public class HashUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** True when both the url and the md5 are given (DownloadManager compares the md5 itself). */
    public static boolean isValid(String url, String md5) {
        return !isEmpty(url) && !isEmpty(md5);
    }
}
