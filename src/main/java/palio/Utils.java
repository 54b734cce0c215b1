package palio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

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
  int CheckSumPosition = sb.length();
  int EanchorPosition = sb.lastIndexOf("#");
  String substringAfterEanchor=null;
  if (EanchorPosition >= 0) {
    substringAfterEanchor=sb.substring(EanchorPosition);
    sb.delete(EanchorPosition, sb.length());
    CheckSumPosition=EanchorPosition;
  }
  int adrHash=sb.append(ins.getSID()).substring(sbStartIndex).hashCode();
  sb.delete(CheckSumPosition, sb.length());
  sb.append("&_CheckSum=").append(adrHash);
  if (substringAfterEanchor!=null) {
    sb.append(substringAfterEanchor);
  }
}

/**
* Appends the &_CheckSum= parameter to the address, keeping a trailing anchor at the end.
*/
static public void HTTPaddCheckSum(Instance ins, StringBuffer sb, int sbStartIndex) {
  int CheckSumPosition = sb.length();
  int EanchorPosition = sb.lastIndexOf("#");
  String substringAfterEanchor=null;
  if (EanchorPosition >= 0) {
    substringAfterEanchor=sb.substring(EanchorPosition);
    sb.delete(EanchorPosition, sb.length());
    CheckSumPosition=EanchorPosition;
  }
  int adrHash=sb.append(ins.getSID()).substring(sbStartIndex).hashCode();
  sb.delete(CheckSumPosition, sb.length());
  sb.append("&_CheckSum=").append(adrHash);
  if (substringAfterEanchor!=null) {
    sb.append(substringAfterEanchor);
  }
}

static public void HTTPverifyCheckSum(Instance ins, String adress) 
throws PalioException
{
  if (adress == null) return;
  adress=replaceAll(adress, "%20",' ');
  int pos=adress.indexOf("&_CheckSum=");
  if (pos>=0){
    int EanchorPosition = adress.indexOf('#',pos+11);
    int adrHash=Integer.parseInt(
                EanchorPosition > 0 ? 
                adress.substring(pos+11,EanchorPosition):
                adress.substring(pos+11));
    if (
        new StringBuffer(512)
                .append(adress.substring(0,pos))
                .append(ins.getSID())
                .toString()
                .hashCode()
                == adrHash){
       return;                                             
    }
  }
  throw new PalioException(Messages.getLabel("Error.WrongAddress"));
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
               ZipEntry propFileEntry = zipFile.getEntry(JarFile.MANIFEST_NAME);
               if (propFileEntry == null) return null;
               Properties propValues = new Properties();
               InputStream is = zipFile.getInputStream(propFileEntry);
               propValues.load(is);is.close();
               zipFile.close();
               return propValues;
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
