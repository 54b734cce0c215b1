package palio.compiler.groovy;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.groovy.control.CompilationFailedException;

import palio.Instance;
import palio.PalioException;
import palio.pelements.PObject;

/**
 * Class loader that keeps its own record of compiled classes, both by code and by object id, plus
 * a graph of which compiled class loaded which. That graph lets clearUsages drop everything that
 * depends on a changed object.
 */
public class GroovyEngine extends GroovyClassLoader {

    private final Instance instance;

    /**
     * Codes compiled classes.
     */
    private Map<String,TracerEntry> codeToClass = new HashMap();
    /**
     * Identifiers -> compiled classes.
     */
    private Map<Long,TracerEntry> idToClass = new HashMap();


    public GroovyEngine(Instance instance) {
        this.instance=instance;
    }


    /**
     * A node in the dependency graph. The two lists are kept symmetric: if A lists B in
     * dependencies, B lists A's id in usages. compileToPalioClass adds both sides, and clearUsages
     * removes both.
     */
    private static class TracerEntry {
        private Class compiledClass;
        /**
         * Identifiers of code that use this object code.
         */
        private LinkedList<Long> usages = null;
        /**
         * Classes of codes that this class use in compilation.
         */
        private LinkedList<TracerEntry> dependencies = null;
    }

    /**
     * Cleans the usages tracer for demanded <code>id</code>s. It starts with <code>ids</code> and goes by
     * the usages and theirs usages and so on. This method removes <code>id</code>s from <code>ids</code>
     * authomaticaly. Returns all removed objects ids.<br>
     * Not loaded are ignored.
     * @return a Set that contains all altered ids and instead of <code>ids</code> a empty Set.
     */
    public synchronized Set<Long> clearUsages(Set<Long> ids) {
        // Worklist walk. Each id taken from ids is recorded, and the ids of its users are pushed
        // back into ids, so all transitive users are dropped too. An id that is already gone from
        // idToClass is skipped, so repeats and cycles end the loop.
        TreeSet<Long> altered = new TreeSet();
        while (!ids.isEmpty()) {
            Iterator<Long> it=ids.iterator();
            Long id=it.next();
            it.remove();//remove all immediately

            altered.add(id);// for result

            TracerEntry te = idToClass.remove(id);
            if (te==null) continue;//not loaded
            // kept under its code, which is not always its class name
            codeToClass.values().remove(te);
            for (Iterator<TracerEntry> it2=te.dependencies.iterator(); it2.hasNext();) {
                TracerEntry depTE = it2.next();
                // The id is a Long, so this is remove(Object) and removes by value. With a
                // primitive long it would remove by index.
                depTE.usages.remove(id);// can not fail
            }
            for (Iterator<Long> it2=te.usages.iterator(); it2.hasNext();) {
                Long usId = it2.next();
                // Symmetry keeps this entry present. Every id in usages is still in idToClass,
                // because an entry's id leaves all its dependencies' usages when it is cleared.
                idToClass.get(usId).dependencies.remove(te);// can not fail
                ids.add(usId);
            }
        }
        return altered;
    }

    
    // disable groovy cache
    protected void setClassCacheEntry(Class entry) {}
    /**
     * Cache lookups are answered only from codeToClass. A class dropped by clearUsages is
     * therefore no longer found. Together with the empty setClassCacheEntry, the Groovy loader
     * never caches by itself.
     */
    protected Class getClassCacheEntry(String name) {
        TracerEntry te = codeToClass.get(name);
        return (te!=null)?te.compiledClass:null;
    }
    // disable groovy cache //

    /**
     * Groovy's source cache compiles under a lock that is not reentrant, while a compile here may
     * start the nested compile of an object it uses (see loadClass); so sources are compiled
     * without that cache, as the class cache is disabled above.
     */
    public Class parseClass(GroovyCodeSource codeSource, boolean shouldCacheSource) throws CompilationFailedException {
        try {
            Method parse = GroovyClassLoader.class.getDeclaredMethod("doParseClass", GroovyCodeSource.class);
            parse.setAccessible(true);
            return (Class) parse.invoke(this, codeSource);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }


    /**
     * This attribute is a trick how to get names of used classes by the compiled code. It collects
     * the names of all traced classes loaded while the source is parsed.<br>
     * This attribute can be <code>null</code> i.e. when this trick is disabled.
     */
    private LinkedList<String> loadedClasses=null;

    /**
     * While a source is being parsed, every traced class that is resolved here is appended to
     * loadedClasses, which becomes the dependency list. A class the parent cannot find is taken
     * from codeToClass, or else compiled through its object.
     */
    public Class loadClass(String name, boolean lookupScriptFiles, boolean preferClassOverScript, boolean resolve) throws ClassNotFoundException {
        try {
            Class cls = super.loadClass(name,lookupScriptFiles,preferClassOverScript,resolve);
            synchronized (this) {
                if (codeToClass.get(name)!=null) {
                    if (loadedClasses!=null) loadedClasses.add(name);
                }
            }
            return cls;
        } catch (ClassNotFoundException e) {
            synchronized (this) {
                if (codeToClass.get(name)!=null) {
                    if (loadedClasses!=null) loadedClasses.add(name);
                    return codeToClass.get(name).compiledClass;
                }
            }
            return getCompiledClass(name);
        } catch (CompilationFailedException e) {
            throw e;
        }
    }

    /**
     * Compile code and set it to cache.
     * @param id - PID
     * @param code - PALIO contextual code
     * @param source - code of the object
     */
    public synchronized Class compileToPalioClass(Long id, String code, String source) throws ClassNotFoundException {
        // loadedClasses is saved and restored in finally. A nested compile started while this
        // source is parsed then collects its own list without clobbering this one.
        Class groovyClass;
        LinkedList<String> oldLoadedClasses=loadedClasses;
        try {
            loadedClasses=new LinkedList();
            // For example, code "a.b.c" gives "a/b/c.groovy" where the separator is '/'.
            String sourceFileName = code.replace('.',File.separatorChar)+".groovy";
            try {
                groovyClass = parseClass(source,sourceFileName);
            } catch (CompilationFailedException e) {
                throw new ClassNotFoundException("Syntax error in "+code,e);
            }
            // A null class leaves both maps unchanged.
            if (groovyClass==null) return null;
            TracerEntry te = new TracerEntry();
            te.compiledClass=groovyClass;
            te.dependencies=new LinkedList();
            te.usages=new LinkedList();
            for (Iterator it=loadedClasses.iterator(); it.hasNext();) {
                String codeDep = (String)it.next();
                // Names are added to loadedClasses only when codeToClass holds them, and this all
                // runs under this object's lock.
                TracerEntry entry=codeToClass.get(codeDep);// can not be null
                te.dependencies.add(entry);// distribute usages
                entry.usages.add(id);
            }
            codeToClass.put(code,te);
            idToClass.put(id,te);
            return groovyClass;
        } finally {
            loadedClasses=oldLoadedClasses;
        }
    }

    /**
     * Only parse the source to get access to the compilation check.
     * @param code the code used for the source file name
     * @param source the code to compile
     */
    public synchronized CompilationFailedException getCompilationError(String code, String source) {
        // loadedClasses is null here, so a check-only parse records no dependencies and registers
        // nothing.
        LinkedList<String> oldLoadedClasses=loadedClasses;
        try {
            loadedClasses=null;
            String sourceFileName = code.replace('.',File.separatorChar)+".groovy";
            try {
                parseClass(source,sourceFileName);
                return null;
            } catch (CompilationFailedException e) {
                return e;
            }
        } finally {
            loadedClasses=oldLoadedClasses;
        }
    }

    /**
     * Resolves a code to an object id, then asks the object for its class. Any PalioException is
     * rethrown as ClassNotFoundException so the loader contract holds.
     */
    public Class getCompiledClass(String code) throws ClassNotFoundException {
        Long id;
        try {
            id = instance.getElementByCodeCache().getObject(code);
        } catch (PalioException e) {
            throw new ClassNotFoundException("Can't check object of code "+code,e);
        }
        PObject po;
        try {
            po = instance.getObject(id);
        } catch (PalioException e) {
            throw new ClassNotFoundException("Can't get object of ID "+id,e);
        }

        try {
            Class cls = po.getGroovyClass();
            synchronized (this) {
                if (codeToClass.get(code)!=null) {
                    if (loadedClasses!=null) loadedClasses.add(code);
                }
            }
            return cls;
        } catch (PalioException e) {
            throw new ClassNotFoundException("Object failed of ID "+id,e);
        }
    }
}
