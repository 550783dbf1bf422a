package iaik.pki.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class Utils
{

    /**
     * Will open an input stream from the given URL, provide a URL object in this case. If
     * not provided, it will use the string url to open an inputstream. Throws an
     * IOException if no connection could be opened.
     *
     * @param urlStr the string representation of the URL to open.
     * @param url the URL object to open, can be null
     */
    public static InputStream openURLStream(String urlStr, URL url) throws IOException
    {
        // A given url object takes precedence over urlStr, but urlStr is read again if the first
        // open fails, so it should describe the same address.
        InputStream is = null;
        if (url == null)
        {
            try
            {
                url = new URL(urlStr);
            } catch (MalformedURLException e2)
            {
                // MalformedURLException is itself an IOException and passes to the caller
                // unchanged.
                throw e2;
            }
        }

        boolean streamOpened = false;
        try
        {
            is = url.openStream();
            streamOpened = true;
        } catch (Exception e)
        {
            // So we have possibly an url that was not encoded correctly, but we would like
            // to process anyway. LDAP url's are not processed at all.
            if (!urlStr.toLowerCase().startsWith("ldap://"))
            {
                final String encoding = "utf-8";
                String encodedURL;
                // if the url decodes as UTF-8 it is left as it is
                try
                {
                    // The retry only happens when this throws. If urlStr already decodes as UTF-8,
                    // the first failure ends in the generic IOException below.
                    URLDecoder.decodeUTF8(urlStr);
                } catch (IOException e1)
                {
                    // ok, so we assume that it may be ISO-8859-1, decode this one now
                    // and encode it again as UTF-8.
                
                    encodedURL = URLDecoder.decodeISO8859_1(urlStr);
                    encodedURL = URLEncoder.encode(encodedURL, encoding);
                    // now try again
                    is = new URL(encodedURL).openStream();
                    streamOpened = true;
                }
            }
        }

        // Reached without a stream for LDAP URLs, or when urlStr decoded as UTF-8; the first
        // exception is not passed on.
        if (streamOpened==false)
        {
            throw new IOException("Error opening URL stream");
        } else
        {
            return is;
        }
    }

}
