/*
 * Exports the portal data of an Omea context into a zip archive. Each public doExport creates a
 * working directory and calls exportToDirectory. That writes database.xml in UTF-8, plus tag and
 * media files under tags/ and media/. compressDirectoryToFile then zips the tree, and a finally
 * block deletes the working directory. exportDatabase walks a fixed list of pools, and each pool
 * writer picks objects through getQuery and writes them through exportSlots, exportField, format
 * and toXML. An optional PortalExportProcessMonitor is polled for cancellation before each pool
 * and object and is told about each exported object.
 */
package palio.services.portal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import palio.util.FileStorage;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.utils.EmptyQueryResult;
import torn.omea.utils.BackgroundProcess;
import torn.omea.utils.JavaUtils;
import torn.util.FormatHandlers;

public class PortalExportProcess {
    
    /**
     * Used both as the buffer size of the buffered streams and as the chunk size when copying
     * files into the zip.
     */
    private static final int BUFFER_SIZE = 8192;
    
    /**
     * Writes an unfiltered, unmonitored export to directory/fileName.dd-MM-yy.HH-mm.zip.
     * directory/fileName serves as the working directory. Any files already in that directory are
     * zipped along with the export and are then deleted with it.
     */
    public static void doExport( OmeaContext context, File directory, String fileName ) throws IOException, OmeaException {
        // The pattern has no seconds, so two exports with the same fileName in the same minute get
        // the same zip name, and the second FileOutputStream overwrites the first archive.
        SimpleDateFormat df = new SimpleDateFormat( "dd-MM-yy.HH-mm" );
        df.setCalendar( Calendar.getInstance() );
        
        File exportDirectory = new File( directory, fileName );
        File zipFile = new File( directory , fileName + '.' + df.format( new Date() ) + ".zip" );
        
        exportDirectory.mkdirs();
        try {
            exportToDirectory( context, exportDirectory, null, null );            
            compressDirectoryToFile( exportDirectory, zipFile );
        } catch( BackgroundProcess.CanceledException e ) {
            // No monitor is passed here, yet CanceledException is checked, so it must still be
            // caught; it is wrapped so callers see only OmeaException or IOException.
            throw new OmeaException(e);
        } finally {
            try {
                // deleteRecursive only empties the tree, so the directory itself needs the extra
                // delete. Exceptions are swallowed so that cleanup never hides the exception from
                // the export.
                deleteRecursive( exportDirectory );
                exportDirectory.delete();
            } catch( Exception ex ) {
                // ignore
            }
        }
    }
        
    /**
     * Builds the working directory and the zip in java.io.tmpdir and returns the zip, which the
     * caller then owns. The name is fileName + ".zip" with no timestamp, so a later call with the
     * same name overwrites it. On IOException or cancellation the partial zip is removed before
     * the exception propagates.
     */
    public static File doExport( OmeaContext context, String fileName, FilteredExportDelegate eDelegate ) throws OmeaException, IOException {
        File exportDirectory = new File( System.getProperty( "java.io.tmpdir" ), fileName );
        File zipFile = new File( System.getProperty( "java.io.tmpdir" ), fileName + ".zip" );
        
        exportDirectory.mkdirs();
        try {
            exportToDirectory( context, exportDirectory, eDelegate, null );
            compressDirectoryToFile( exportDirectory, zipFile );            
        } catch( IOException ioEx ) {
            try{
                if( zipFile.exists() ) zipFile.delete();
            } catch( Exception e ) {
                // ignore
            }
            throw ioEx;
        } catch( BackgroundProcess.CanceledException e ) {
            try{
                if( zipFile.exists() ) zipFile.delete();
            } catch( Exception ee ) {
                // ignore
            }
            throw new OmeaException(e);
        } finally {
            try {
                deleteRecursive( exportDirectory );
                exportDirectory.delete();
            } catch( Exception ex ) {
                // ignore
            }   
        }
        return zipFile;
    }
    
    /**
     * Writes the archive to the given file while reporting to the monitor, which may be null. On
     * cancellation the partial file is deleted and the method returns normally without throwing. A
     * caller can only tell a cancelled run from a finished one by asking monitor.isCancelled().
     */
    public static void doExport( OmeaContext context, File file, FilteredExportDelegate eDelegate, PortalExportProcessMonitor monitor ) throws IOException, OmeaException {
        // the temp file only reserves a unique name; it is replaced by a working directory
        File dir = File.createTempFile( "portal_", ".zip" );        
        dir.delete();
        dir.mkdirs();
        try {
                exportToDirectory( context, dir, eDelegate, monitor );            
                // Checking again after the export keeps a cancellation made during the last pool
                // from starting the slow compression step. willCompress signals the switch from
                // the export phase to the compression phase.
                if( monitor!= null ) {
                    if( monitor.isCancelled() )
                        throw new BackgroundProcess.CanceledException();
                    monitor.willCompress();
                }
                compressDirectoryToFile( dir, file );
        } catch( IOException e ) {
            try{
                if( file.exists() )
                    file.delete();                
            } catch( Exception ex) {
                // ignore
            }
            throw e;
        } catch( BackgroundProcess.CanceledException e ) {
            try {
                if( file.exists() )
                    file.delete();
            } catch( Exception ex ) {
                // ignore
            }
        } finally {
            try{
                deleteRecursive( dir );
                dir.delete();
            } catch( Exception ex ) {
                // ignore
            }
        }
    }
    
    /**
     * Deletes children depth-first, so each subdirectory is empty by the time f.delete() runs, but
     * the directory passed in is left in place. File.list() returns null for a missing or
     * unreadable directory, which makes the loop throw; every caller swallows that.
     */
    private static void deleteRecursive( File directory ) {
        for( String fileName : directory.list() ) {
            File f = new File( directory, fileName );
            if( f.isDirectory() )
                deleteRecursive( f );            
            f.delete();
        }            
    }
        
    /**
     * Zip entry names are paths relative to directory. Closing zipStream writes the central
     * directory and also closes the buffered and file streams beneath it; without the close the
     * archive would be unreadable.
     */
    private static void compressDirectoryToFile( File directory, File file ) throws IOException {
        FileOutputStream destinationStream = new FileOutputStream( file );
        ZipOutputStream zipStream = new ZipOutputStream( new BufferedOutputStream( destinationStream ) );        
        
        try {
            compressRecursive( directory, "", zipStream );
        } finally {
            zipStream.close();
        }
    }
    
    /**
     * prefix is the path from the export root with '/' separators. For example, a root holding
     * database.xml and tags/12.palio yields the entries "database.xml" and "tags/12.palio".
     * Directories get no entry of their own, so empty directories are not stored.
     */
    private static void compressRecursive( File directory, String prefix, ZipOutputStream zipStream ) throws IOException {
        String contents [] = directory.list();
        byte data[] = new byte[BUFFER_SIZE];
        int length;
        
        for( String fileName : contents ) {
            File f = new File( directory, fileName );
            if( f.isDirectory() )
                compressRecursive( f, prefix + fileName + '/' , zipStream );
            else {
                FileInputStream inputStream = new FileInputStream( f );
                BufferedInputStream inputBufferedStream = new BufferedInputStream( inputStream, BUFFER_SIZE );
                ZipEntry entry = new ZipEntry( prefix + fileName );
                
                // The whole file is copied in chunks of up to BUFFER_SIZE bytes into the current entry.
                // ZipOutputStream closes the previous entry when the next one is put.
                try {
                    zipStream.putNextEntry( entry );
                    // read may return fewer than BUFFER_SIZE bytes, so only length bytes are
                    // written; -1 marks end of file.
                    while(( length = inputBufferedStream.read( data, 0, BUFFER_SIZE )) != -1 ) {
                        zipStream.write( data, 0, length );
                    }
                } finally {
                    inputBufferedStream.close();
                }
            }
        }   
    }
     
    /**
     * Produces database.xml in the working directory through Writer, then BufferedOutputStream,
     * then FileOutputStream. The content and the tag and media files come from exportDatabase. On
     * success the writer is flushed rather than closed, and the byte streams are closed in the
     * finally blocks. OmeaException and cancellation skip the flushes but still close the byte
     * streams.
     */
    private static void exportToDirectory( OmeaContext context, File directory, FilteredExportDelegate eDelegate, PortalExportProcessMonitor monitor ) throws OmeaException, IOException, BackgroundProcess.CanceledException {
        File database = new File( directory, "database.xml" );
        if( database.exists() ) database.delete();
        
        FileOutputStream os = new FileOutputStream( database );
        try{
            OutputStream bos = new BufferedOutputStream( os, BUFFER_SIZE );
            try {
                Writer wr = new OutputStreamWriter( bos, "UTF-8" );
                try {
                    exportDatabase( context, wr, directory, eDelegate, monitor );
                    // The writer is not closed on this path, so this flush is what moves encoded
                    // characters into bos before bos is flushed and closed; without it the end of
                    // the XML could be lost.
                    wr.flush();
                } catch( IOException e ) {
                    try{
                        wr.close();
                    } catch( IOException ee ) {
                        // ignore
                    }
                    throw e;
                }
                bos.flush();
            } finally {
                try{
                    bos.close();
                } catch( IOException ee ) {
                    // ignore
                }
            }
            os.flush();
        } finally {
            try{
                os.close();
            } catch( IOException e ) {
                // ignore
            }   
        }        
    }
    
    /**
     * Wraps every pool in one <database> root. The order is fixed: types and mime types, then
     * objects and media (which also write files), pages, privs, the "pages privs" pair pool,
     * roles, "privs roles", tasks, task groups and globals. Each pair pool is written after both
     * simple pools whose ids it pairs.
     */
    private static void exportDatabase( OmeaContext context, Writer outputWriter, File directory, FilteredExportDelegate eDelegate, PortalExportProcessMonitor monitor ) throws IOException, OmeaException, BackgroundProcess.CanceledException {
        outputWriter.write( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" );
        outputWriter.write( "<database>\n" );
    
        // The cast picks the exportPool overload. A pool of another class would throw
        // ClassCastException here.
        exportPool( outputWriter, context, (SimplePool) context.getMetaData().getPool( "types" ), eDelegate, monitor );
        exportPool( outputWriter, context, (SimplePool) context.getMetaData().getPool( "mime types" ), eDelegate, monitor );
    
        exportObjects( outputWriter, context, directory, eDelegate, monitor );
        exportMedia( outputWriter, context, directory, eDelegate, monitor );
    
        exportPool( outputWriter, context, (SimplePool) context.getMetaData().getPool( "pages" ), eDelegate, monitor );
    
        exportPool( outputWriter, context, (SimplePool) context.getMetaData().getPool( "privs" ), eDelegate, monitor );
        exportPool( outputWriter, context, (PairPool) context.getMetaData().getPool( "pages privs" ), eDelegate, monitor );
    
        exportPool( outputWriter, context, (SimplePool) context.getMetaData().getPool( "roles" ), eDelegate, monitor );
        exportPool( outputWriter, context, (PairPool) context.getMetaData().getPool( "privs roles" ), eDelegate, monitor );
    
        exportPool( outputWriter, context, (SimplePool) context.getMetaData().getPool( "tasks" ), eDelegate, monitor );
        exportPool( outputWriter, context, (SimplePool) context.getMetaData().getPool( "tasks-groups" ), eDelegate, monitor );
    
        exportPool( outputWriter, context, (SimplePool) context.getMetaData().getPool( "globals" ), eDelegate, monitor );
    
        outputWriter.write( "</database>" );
    }
    
    /**
     * Like the SimplePool exportPool, but each object's tag text is also taken from the "object
     * tags" pool entry with the same key. That text is saved as tags/<key>.palio, and the path is
     * recorded in a <tag file> element before the slots.
     */
    private static void exportObjects( Writer outputWriter, OmeaContext context, File directory, FilteredExportDelegate eDelegate, PortalExportProcessMonitor monitor ) throws IOException, OmeaException, BackgroundProcess.CanceledException {
        if( monitor != null )
            if( monitor.isCancelled() )
                throw new BackgroundProcess.CanceledException();
        
        SimplePool objectsPool = (SimplePool) context.getMetaData().getPool( "objects" );
        SimplePool objectTagsPool = (SimplePool) context.getMetaData().getPool( "object tags" );
        
        QueryResult qr = getQuery( context, objectsPool, eDelegate );
        
        // Returning before the opening tag means a pool with nothing selected, for example in a
        // filtered export with no changes, leaves no <pool> element at all.
        if( false == qr.hasNext()  )
            return;
        
        String tabs = "  ";
        outputWriter.write( tabs + "<pool name=\"" + objectsPool.getId() + "\">\n" );
        
        while( qr.hasNext() ) {
            OmeaObject object = qr.next();
            
            if( monitor != null ) {
                if( monitor.isCancelled() )
                    throw new BackgroundProcess.CanceledException();
                monitor.willExport( object.getId() );                
            }
            
            outputWriter.write( tabs + "  <object key=\"" + format( SimplePool.Id.class, object.getId() ) + "\">\n" );
            
            // The key assumes a SimplePool.Id. It names both the tag file and the lookup in the
            // tags pool, so an object and its tag must share a key.
            Object key = ((SimplePool.Id) object.getId()).getKey();
            
            String path = "tags/" + key + ".palio";
            
            OmeaObject objectTag = context.get( objectTagsPool.getObjectId( key ) );
            
            FileStorage.writeToFile( new File ( directory, path ), (String) objectTag.getAttribute( "content" ) );
            
            outputWriter.write( tabs + "    <tag file=\"" + path + "\"/>\n" );
            
            exportSlots( outputWriter, objectsPool, object );
            
            outputWriter.write( tabs + "  </object>\n" );
        }
        
        outputWriter.write( tabs + "</pool>\n" );
    }
    
    /**
     * Same layout as exportObjects, but for binary media. The bytes come from the "media contents"
     * entry with the object's key, and the file extension comes from the object's fileName
     * attribute.
     */
    private static void exportMedia( Writer outputWriter, OmeaContext context, File directory, FilteredExportDelegate eDelegate, PortalExportProcessMonitor monitor ) throws IOException, OmeaException, BackgroundProcess.CanceledException {
        if( monitor != null )
            if( monitor.isCancelled() )
                throw new BackgroundProcess.CanceledException();
        
        SimplePool mediaPool = (SimplePool) context.getMetaData().getPool( "media" );
        SimplePool mediaContentPool = (SimplePool) context.getMetaData().getPool( "media contents" );
        
        QueryResult qr = getQuery( context, mediaPool, eDelegate );
        
        if( false == qr.hasNext()  )
            return;
        
        String tabs = "  ";
        outputWriter.write( tabs + "<pool name=\"" + mediaPool.getId() + "\">\n" );
        
        while( qr.hasNext() ) {
            OmeaObject object = qr.next();
            
            if( monitor != null ) {
                if( monitor.isCancelled() )
                    throw new BackgroundProcess.CanceledException();
                monitor.willExport( object.getId() );                
            }
            
            outputWriter.write( tabs + "  <object key=\"" + format( SimplePool.Id.class, object.getId() ) + "\">\n" );
            
            Object key = ((SimplePool.Id) object.getId()).getKey();
            String fileExtension = FileStorage.getFileExtension( (String) object.getAttribute( "fileName" ) );
            
            // For key 7, when getFileExtension returns "png" the path is media/7.png; when it
            // returns null the path is media/7.media.
            String path = "media/" + key + (fileExtension!=null?'.' + fileExtension:".media" );
            
            OmeaObject contentObject = context.get( mediaContentPool.getObjectId( key ) );
            
            FileStorage.writeToFile( new File( directory, path ), (byte[]) contentObject.getAttribute( "content" ) );
            
            outputWriter.write( tabs + "    <content file=\"" + path + "\"/>\n" );
            
            exportSlots( outputWriter, mediaPool, object );
 
            outputWriter.write( tabs + "  " + "</object>\n" );
        }
        
        outputWriter.write( tabs + "</pool>\n" );        
    }
    
    /**
     * A null delegate selects every object in the pool. Otherwise only the ids the delegate
     * reports as created or updated for this pool are selected. An empty set yields an
     * EmptyQueryResult without running a query.
     */
    private static QueryResult getQuery( OmeaContext context, OmeaPool pool, FilteredExportDelegate eDelegate ) {
        QueryResult qr;
        
        if( eDelegate == null ) {
            qr = context.select( Queries.all( pool ) );
        }
        else {
            Set changedObjects = eDelegate.getCreatedOrUpdatedObjects( pool );
            if( changedObjects.isEmpty() ) {
                qr = new EmptyQueryResult();
            } else
                qr = context.select( Queries.oneOf( changedObjects ) );
        }
        
        return qr;
    }
    
    /**
     * Writes each selected object as <object key="..."> holding one element per writable slot. The
     * key is the formatted key of its SimplePool.Id.
     */
    private static void exportPool( Writer outputWriter, OmeaContext context, SimplePool pool, FilteredExportDelegate eDelegate, PortalExportProcessMonitor monitor ) throws IOException, OmeaException, BackgroundProcess.CanceledException {
        if( monitor != null )
            if( monitor.isCancelled() )
                throw new BackgroundProcess.CanceledException();
        
        QueryResult qr  = getQuery( context, pool, eDelegate );
        
        if( false == qr.hasNext() )
            return;
        
        String tabs = "  ";
        outputWriter.write( tabs + "<pool name=\"" + pool.getId() + "\">\n" );
        
        while( qr.hasNext() ) {
            OmeaObject object = qr.next();
            
            if( monitor != null ) {
                if( monitor.isCancelled() )
                    throw new BackgroundProcess.CanceledException();
                monitor.willExport( object.getId() );                
            }
            
            outputWriter.write( tabs + "  <object key=\"" + format( SimplePool.Id.class, object.getId() ) + "\">\n" );
            
            exportSlots( outputWriter, pool, object );
            
            outputWriter.write( tabs + "  </object>\n" );
        }
        
        outputWriter.write( tabs + "</pool>\n" );
    }
    
    /**
     * Pair pool objects have no single key, so both halves of the PairPool.Id are written as left
     * and right attributes. Each half is formatted as a SimplePool.Id, so both sides must be ids
     * of simple pools.
     */
    private static void exportPool( Writer outputWriter, OmeaContext context, PairPool pool, FilteredExportDelegate eDelegate, PortalExportProcessMonitor monitor ) throws IOException, OmeaException, BackgroundProcess.CanceledException {
        if( monitor != null )
            if( monitor.isCancelled() )
                throw new BackgroundProcess.CanceledException();
        
        QueryResult qr  = getQuery( context, pool, eDelegate );
        
        if( false == qr.hasNext() )
            return;
        
        String tabs = "  ";
        
        outputWriter.write( tabs + "<pool name=\"" + pool.getId() + "\">\n" );
        
        while( qr.hasNext() ) {
            OmeaObject object = qr.next();
            
            if( monitor != null ) {
                if( monitor.isCancelled() )
                    throw new BackgroundProcess.CanceledException();
                monitor.willExport( object.getId() );                
            }
            
            // The cast assumes this pool's objects carry PairPool.Id keys.
            PairPool.Id id = (PairPool.Id) object.getId();
            
            outputWriter.write( tabs + "  <object left=\""+ format( SimplePool.Id.class, id.getLeft() ) + "\" right=\"" + format( SimplePool.Id.class, id.getRight() ) + "\">\n" );
            
            exportSlots( outputWriter, pool, object );
            
            outputWriter.write( tabs + "  </object>\n" );
            
        }
        
        outputWriter.write( tabs + "</pool>\n" );
    }
    
    /**
     * Skips read-only slots. Attribute values are formatted with the slot's declared attribute
     * class. Every other slot is taken as a reference to a SimplePool object and written as that
     * object's formatted key. A null value becomes an empty element.
     */
    private static void exportSlots( Writer outputWriter, OmeaPool pool, OmeaObject object ) throws IOException {
        for( String slot : (Collection<String>) pool.getSlotCollection() ) {
            if( pool.isSlotReadonly( slot ) ) continue;
            
            if( pool.isAttribute( slot ) ) {
                Object value = object.getAttribute( slot );
                exportField(outputWriter, slot, value != null ? format( pool.getAttributeClass( slot ) , value ) : null );
            }
            else {
                SimplePool.Id value = (SimplePool.Id) object.getReference( slot );
                exportField(outputWriter, slot, value != null ? format( SimplePool.Id.class , value ) : null );
            }
        }        
    }
    
    private static void exportField(Writer outputWriter, String slot, String value) throws IOException {
        // Both null and empty strings produce a self-closing element, so an import cannot tell
        // them apart. The slot name is used as the tag name without escaping.
        if (JavaUtils.isEmpty(value)) {
            outputWriter.write( "      <" + slot + "/>\n" );
        } else { 
            value = toXML(value);
            outputWriter.write( "      <" + slot + '>' + value + "</" + slot + ">\n" );
        }
    }
    
    /**
     * A SimplePool.Id is formatted by recursing on its key with the key class of its pool, so
     * references come out as plain keys. A Date becomes its epoch milliseconds, for example 1500
     * for 1.5 seconds after the epoch. Every other type goes to the handler FormatHandlers
     * registers for the class.
     */
    private static String format(Class type, Object value) {
        if (SimplePool.Id.class == type)
            return format(((SimplePool) ((SimplePool.Id) value).getPool()).getKeyClass(), 
                          ((SimplePool.Id) value).getKey());
        if (Date.class.isAssignableFrom(type))
            return String.valueOf(((Date)value).getTime());
        return FormatHandlers.formatHandlerForClass(type).format(value);
    }
    
    /**
     * Only <, > and & are escaped. Newlines and double quotes pass through unchanged, although
     * they send the text past the fast path. For example, "a<b & c" becomes "a&lt;b &amp; c".
     */
    private static String toXML( String text ) {
        if (text.indexOf('\n') == -1 && text.indexOf('>') == -1 && 
            text.indexOf('<') == -1 && text.indexOf('"') == -1 &&
            text.indexOf('&') == -1) {
            return text;
        }
        
        final int len = text.length();
        // Capacity starts at the input length; each escape makes the result longer, and the buffer
        // grows as needed.
        final StringBuffer resBuf = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            switch(ch) {
                case '<':
                    resBuf.append("&lt;");
                    break;
                case '>':
                    resBuf.append("&gt;");
                    break;
                case '&':
                    resBuf.append("&amp;");
                    break;
                default:
                    resBuf.append(ch);
            }
        }
        return resBuf.toString();
    }
    
    /**
     * The export phase polls isCancelled before each pool and each object, and the monitored
     * doExport checks it once more before compressing. willExport receives each object's id before
     * its element is written, and willCompress is called once, just before zipping.
     */
    public interface PortalExportProcessMonitor {
        public boolean isCancelled();
        public void willExport( OmeaObjectId id );
        public void willCompress();
    }
    
}
