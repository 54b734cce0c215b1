package palio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import palio.config.PalioConfig;
import palio.pelements.PSession;

public final class Utils 
{

/**
* Universal date format for converting Java-dates to text and vice versa.
*/
public static final String palioDateFormat = "dd-MM-yyyy";

public static final DateFormat dateFormat = new SimpleDateFormat(palioDateFormat);
public static final DateFormat timeStampFormat1 = new SimpleDateFormat(palioDateFormat+" H:mm:ss");
public static final DateFormat timeStampFormat2 = new SimpleDateFormat(palioDateFormat+" H:mm");

static {
  dateFormat.setLenient(false);
  timeStampFormat1.setLenient(false);
  timeStampFormat2.setLenient(false);
}

static public boolean getBoolean(String s){
  return s == null ? false : (s.equals(stringY) ? true : false);
}

private final static String stringY = "Y";
private final static Character charY = new Character('Y');

static public boolean getBoolean(Character c){
  return c == null ? false : (c.equals(charY) ? true : false);
}

/**
* Appends the &_CheckSum= parameter to the address, keeping a trailing anchor at the end.
*/
static public void HTTPaddCheckSum(Instance ins, StringBuilder sb, int sbStartIndex) {
  int checkSumPosition = sb.length();
  int anchorPosition = sb.lastIndexOf("#");
  String anchor=null;
  if (anchorPosition >= 0) {
    anchor=sb.substring(anchorPosition);
    sb.delete(anchorPosition, sb.length());
    checkSumPosition=anchorPosition;
  }
  int adrHash=checkSum(ins, sb.substring(sbStartIndex));
  sb.delete(checkSumPosition, sb.length());
  sb.append("&_CheckSum=").append(adrHash);
  if (anchor!=null) {
    sb.append(anchor);
  }
}

/**
* Appends the &_CheckSum= parameter to the address, keeping a trailing anchor at the end.
*/
static public void HTTPaddCheckSum(Instance ins, StringBuffer sb, int sbStartIndex) {
  int checkSumPosition = sb.length();
  int anchorPosition = sb.lastIndexOf("#");
  String anchor=null;
  if (anchorPosition >= 0) {
    anchor=sb.substring(anchorPosition);
    sb.delete(anchorPosition, sb.length());
    checkSumPosition=anchorPosition;
  }
  int adrHash=checkSum(ins, sb.substring(sbStartIndex));
  sb.delete(checkSumPosition, sb.length());
  sb.append("&_CheckSum=").append(adrHash);
  if (anchor!=null) {
    sb.append(anchor);
  }
}

static public void HTTPverifyCheckSum(Instance ins, String adress) 
throws PalioException
{
  if (adress == null) return;
  adress=replaceAll(adress, "%20",' ');
  int pos=adress.indexOf("&_CheckSum=");
  if (pos>=0){
    int anchorPosition = adress.indexOf('#',pos+11);
    try {
      int adrHash=Integer.parseInt(
                  anchorPosition > 0 ? 
                  adress.substring(pos+11,anchorPosition):
                  adress.substring(pos+11));
      if (checkSum(ins, adress.substring(0,pos)) == adrHash){
         return;                                             
      }
    } catch (NumberFormatException e) {
      // not a number: a wrong address
    }
  }
  throw new PalioException(Messages.getLabel("Error.WrongAddress"));
}

/**
* The checksum of an address: the first four bytes of its HMAC-SHA256 keyed with the instance's SID.
*/
private static int checkSum(Instance ins, String address) {
  try {
    // HMAC pads its key with zero bytes, so an empty SID is the one zero byte.
    byte[] key = ins.getSID().length() > 0 ? ins.getSID().getBytes("UTF-8") : new byte[1];
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return ByteBuffer.wrap(mac.doFinal(address.getBytes("UTF-8"))).getInt();
  } catch (GeneralSecurityException e) {
    throw new IllegalStateException(e);
  } catch (UnsupportedEncodingException e) {
    throw new IllegalStateException(e);
  }
}

public static void HttpNoCache(HttpServletResponse response){
  response.setHeader("Pragma","no-cache");
  response.setHeader("Cache-Control","no-cache");
}

/**
* Sets the common HTTP headers of a text response; call it before the writer is requested.
*/
public static void HttpTextHeader(HttpServletResponse response){
  HttpNoCache(response);
  response.setCharacterEncoding(PalioConfig.getCharset());
  response.setContentType("text/html;"+" charset="+PalioConfig.getCharset());
}

public static void loginCookies(HttpServletResponse response,String loginCookieName, PSession session) {
     Cookie cc = new Cookie(loginCookieName+session.getID().toString(), session.getKey());
         response.addCookie(cc);
}

public static Properties readJARManifest(File zipArchive) throws IOException{
               if (zipArchive == null || (! zipArchive.exists())) return null;
               JarFile zipFile = new JarFile(zipArchive,false,JarFile.OPEN_READ);
               try {
                 ZipEntry propFileEntry = zipFile.getEntry(JarFile.MANIFEST_NAME);
                 if (propFileEntry == null) return null;
                 Properties propValues = new Properties();
                 InputStream is = zipFile.getInputStream(propFileEntry);
                 propValues.load(is);is.close();
                 return propValues;
               } finally {
                 // closing the jar also closes its streams
                 zipFile.close();
               }
}

/**
* Replaces every literal occurrence of pattern with a single character.
* It is used only by Utils.HTTPverifyCheckSum method.
*/
private static String replaceAll(String str, String pattern, char replaceWith){
       int j=0;
       int i=0;
       int pattL = pattern.length();
       StringBuffer b = new StringBuffer(str.length());
       while ((j=str.indexOf(pattern,i))!=-1) {
         b.append(str.substring(i,j));
         b.append(replaceWith);
         i=j+pattL;
       }
       return b.append(str.substring(i)).toString();
}

}
