package palio.modules;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.compiler.ReturnException;
import palio.modules.core.Module;
import palio.modules.palio.Mutex;
import palio.modules.palio.MutexMap;

public final class Palio extends Module {

    private static final String VERSION = "1.3.2";

    static {
        // Registration runs when this class is initialized.
        ModuleManager.registerModule("palio", Palio.class, 2);
    }

    public final String getVersion() {
        return VERSION;
    }

    public Palio(Instance instance) {
        super(instance);
    }

    /**
     * Get parameter value declared earlier when invoked macro in compiled code.
     * 
     * @param name
     *            parameter name
     */
    public static Object getLocalParam(String name) {
        return Instance.getCurrent().getLocalParam(name);
    }

    /**
     * Get local vector's element with given index.
     * 
     * @param name
     *            name of vector parameter without brackets
     * @param index
     *            element index
     */
    public static Object getLocalParam(String name, Long index) {
        Object obj = Instance.getCurrent().getLocalParam(name);
        // Anything other than an Object[] fails, including a missing (null) parameter.
        if (obj instanceof Object[]) {
            return ((Object[]) obj)[index.intValue()];
        }
        throw new RuntimeException("Local variable is not a vector: " + name);
    }

    /**
     * Get universal parameter value.
     * 
     * @param name
     *            parameter name
     */
    public static Object getParam(String name) {
        return Instance.getCurrent().getUniversalParam(name);
    }

    public static byte[] getBinaryParam(String name) throws Exception {
        // An uploaded file is kept as {bytes, name, size, type}, and the global value is its bytes.
        return name == null ? null : (byte[]) Instance.getCurrent().getGlobalParam(name);
    }

    public static Object getObjectParam(Long paramIndex) {
        Object object = Instance.getCurrent().getObjectParam(paramIndex);
        // For an array value only the first element is returned, so an empty array throws
        // ArrayIndexOutOfBoundsException.
        if (object != null && object instanceof Object[]) {
            return ((Object[]) object)[0];
        }
        return object;
    }

    public static Object[] getObjectParamTable(Long paramIndex) {
        return (Object[]) (Instance.getCurrent().getObjectParam(paramIndex));
    }

    public Long getObjectParamsCount() {
        return Instance.getCurrent().getObjectParamsCount();
    }

    /**
     * A stored value that is not an Object[] is reported as a wrong argument type. A missing value
     * or an index past the end gives null.
     */
    public static Object getObjectParam(Long paramIndex, Long index)
            throws PalioException {
        try {
            Object[] values = (Object[]) (Instance.getCurrent()
                    .getObjectParam(paramIndex));
            int i = index.intValue();
            if (values != null && values.length > i) {
                return values[i];
            }
            return null;
        } catch (ClassCastException e) {
            throw new PalioException(Messages
                    .getLabel("Error.WrongArgumentType"));
        }
    }

    /**
     * 
     * @param name
     *            universal parameter name
     * @param index
     *            table index
     */
    public static Object getParam(String name, Long index) {
        // A leading '@' marks a local vector, so name must not be empty. An index past the end
        // throws here, while the global branch below returns null.
        if (name.charAt(0) == '@') {
            return getLocalParam(name, index);
        }
        Object[] vector = Instance.getCurrent()
                .getGlobalParamTable(name);
        int i = index.intValue();
        // A global index past the end, or a missing table, gives null instead of an exception.
        if (vector != null && vector.length > i) {
            return vector[i];
        }
        return null;
    }

    /**
     * Get universal parameter table.
     * 
     * @param name
     *            name (without brackets)
     */
    public static Object[] getParamTable(String name) {
        return Instance.getCurrent().getUniversalParamTable(name);
    }

    /**
     * Add new element to end of elements table for specific global parameter.
     * 
     * @param name
     *            name (without brackets)
     */
    public static void addParam(String name, Object value) {
        // The stored array is never grown in place. A new array one longer is stored, so [a, b]
        // plus c becomes a new [a, b, c], and holders of the old array do not see c. A missing
        // parameter starts a one-element array.
        Object[] vector = Instance.getCurrent().getUniversalParamTable(name);
        if (vector != null) {
            int length = vector.length;
            Object[] newVector = new Object[length + 1];
            System.arraycopy(vector, 0, newVector, 0, length);
            newVector[length] = value;
            vector = newVector;
        }
        else {
            vector = new Object[] {value};
        }
        Instance.getCurrent().setUniversalParam(name, vector);
    }

    /**
     * Set local parameter (defined in macrodefinition used by original array).
     * For internal use.
     * 
     * @param name
     *            name (without...)
     */
    public static void setLocalParam(String name, Object value) {
        Instance.getCurrent().setLocalParam(name, value);
    }

    /**
     * Set value for local paramter (used in macrodefinitin as vector). For
     * internal use.
     * 
     * @param name
     *            name (without...)
     * @param index
     *            table index
     */
    public static void setLocalParam(String name, Object value, Long index)
            throws PalioException {
        Object p = Instance.getCurrent().getLocalParam(name);
        if (p instanceof Object[]) {
            ((Object[]) p)[index.intValue()] = value;
        }
        else {
            throw new PalioException("Local variable is not a vector: " + name);
        }
    }

    /**
     * Set value of global parameter or local parameter.
     * 
     * @param name
     *            universal parameter name (present in local or global scope)
     */
    public static void setParam(String name, Object value) {
        Instance.getCurrent().setUniversalParam(name, value);
    }

    /**
     * Set value of global or local (name starting with '@') parameter with
     * given index.
     * 
     * @param name
     *            universal parameter name (present in local or global scope)
     * @param index
     *            table index
     */
    public static void setParam(String name, Object value, Long index) {
        // Neither branch grows the array. The target must already be an array long enough for
        // index, or the store throws.
        boolean local = name.charAt(0) == '@';
        if (local) {
            ((Object[]) Instance.getCurrent().getLocalParam(name))[index
                    .intValue()] = value;
        }
        else {
            Instance.getCurrent().getGlobalParamTable(name)[index.intValue()] = value;
        }
    }

    /**
     * Set global paramter - entirely as vector.
     * 
     * @param name
     *            global parameter name
     * @param values
     *            set of values
     */
    public static void setParam(String name, Object[] values) {
        Instance.getCurrent().setUniversalParam(name, values);
    }

    /**
     * Set values of universal params.
     * 
     * @param names
     *            vector of names
     * @param values
     *            vector of values
     */
    public static void setParam(Object[] names, Object[] values) {
        Current current = Instance.getCurrent();
        // Names are set from last to first. When a name repeats, its earliest value is written
        // last and wins. values must be at least as long as names.
        for (int i = names.length - 1; i >= 0; i--) {
            current.setUniversalParam((String) names[i], values[i]);
        }
    }

    /**
     * Put new value into map param. When current value is null - do nothing.
     */
    public static void putIntoParam(String name, String key, Object value) {
        // The parameter must hold a HashMap. A missing (null) one makes the put a silent no-op.
        HashMap map = (HashMap) Instance.getCurrent().getUniversalParam(name);
        if (map != null) {
            map.put(key, value);
        }
    }

    /**
     * Execute source code in current object.
     * 
     * @param code
     *            source code
     */
    public static Object execute(String code) throws PalioException {
        if (code != null) {
            return PalioCompiler.executeWithReturn(PalioCompiler.compileTag(code,
                    false));
        }
        return null;
    }

    /**
     * Execute PALIO code to buffer
     * 
     * @param code
     *            PALIO code (in JSP or TXT)
     */
    public static String executeToBuffer(String code) throws PalioException {
        return code == null ? null : PalioCompiler.executeToBuffer(PalioCompiler
                .compileTag(code, false));
    }

    /**
     * Execute source code in current object.
     * 
     * @param code
     *            source code
     * @param isJSP
     *            flag marking code in JSP
     */
    public static Object execute(String code, Boolean isJSP)
            throws PalioException {
        if (code != null) {
            return PalioCompiler.executeWithReturn(PalioCompiler.compileTag(code,
                    TRUE.equals(isJSP)));
        }
        return null;
    }

    /**
     * Execute source code in current object to buffer.
     * 
     * @param code
     *            source code
     * @param isJSP
     *            flag marking code in JSP
     */
    public static String executeToBuffer(String code, Boolean isJSP)
            throws PalioException {
        return code == null ? null : PalioCompiler.executeToBuffer(PalioCompiler
                .compileTag(code, TRUE.equals(isJSP)));
    }

    /**
     * Compile code in JSP or TXT file.
     * 
     * @param code
     *            source code
     */
    public static PalioCode compile(String code) throws PalioException {
        if (code != null) {
            return new PalioCode(PalioCompiler.compileTag(code, false));
        }
        return null;
    }

    /**
     * Compile PALIO code.
     * 
     * @param code
     *            source code
     * @param isJSP
     *            flag marking code in JSP
     */
    public static PalioCode compile(String code, Boolean isJSP)
            throws PalioException {
        if (code != null) {
            return new PalioCode(PalioCompiler.compileTag(code,
                    TRUE.equals(isJSP)));
        }
        return null;
    }

    /**
     * Execute source code.
     * 
     * @param code
     *            source code
     * 
     */
    public static Object execute(PalioCode code) throws PalioException {
        if (code != null) {
            return PalioCompiler.executeWithReturn(code.code);
        }
        return null;
    }

    public Object executeSynchronized(PalioCode code) throws PalioException {
        if (code == null) {
            return null;
        }
        // The monitor is the ID object of the current object, so concurrent calls that see the
        // same ID instance wait for each other.
        synchronized (Instance.getCurrent().getObjectID()) {
            return PalioCompiler.executeWithReturn(code.code);
        }
    }

    public Object executeSynchronized(Boolean redirect, PalioCode code)
            throws PalioException {
        if (code == null) {
            return null;
        }
        if (redirect != null && redirect.booleanValue()) {
            // save writer
            Current current = Instance.getCurrent();
            PrintWriter writer = current.getWriter();
            // With a null writer, text written by the code is discarded. The writer is saved
            // before the lock is taken and restored in finally after the lock is released,
            // including on exceptions.
            current.setWriter(null);
            try {
                synchronized (Instance.getCurrent().getObjectID()) {
                    return PalioCompiler.executeWithReturn(code.code);
                }
            }
            finally { // restore writer
                current.setWriter(writer);
            }
        }
        else {
            synchronized (Instance.getCurrent().getObjectID()) {
                return PalioCompiler.executeWithReturn(code.code);
            }
        }
    }

    public String executeSynchronizedToBuffer(PalioCode code)
            throws PalioException {
        if (code == null) {
            return null;
        }
        synchronized (Instance.getCurrent().getObjectID()) {
            return PalioCompiler.executeToBuffer(code.code);
        }
    }

    private MutexMap executeSynchronizedLocks = new MutexMap(
            "executeSynchronized", true);

    /**
     * Runs that pass equal keys share one mutex and run one at a time. Other keys run in
     * parallel. Unlike the other execute overloads, code must not be null here.
     */
    public void executeSynchronized(Object key, PalioCode code)
            throws PalioException {
        Mutex mutex = executeSynchronizedLocks.getLock(key);
        try {
            synchronized (mutex) {
                PalioCompiler.execute(code.code);
            }
        }
        finally {
            // Each getLock must be paired with disposeLock. Doing it in finally releases the entry
            // even when the code throws or returns through ReturnException.
            executeSynchronizedLocks.disposeLock(mutex);
        }
    }

    private class ThreadExecutor extends Thread {

        private final Current current;
        private final PalioCode code;
        private String logger;

        public ThreadExecutor(Long objectID, boolean isolated, String logger,
                PalioCode code) {
            super("jPALIO - " + instance.getName()
                    + " - $executeThread in Object " + objectID);
            // The thread is a daemon, so a running $executeThread does not keep the JVM alive.
            setDaemon(true);
            // The context is copied here because the constructor still runs on the calling thread.
            // run() then installs the copy on the new thread. A null isolated flag throws
            // NullPointerException on unboxing.
            current = new Current(Instance.getCurrent(), isolated);
            this.logger = logger;
            this.code = code;
        }

        public void run() {
            try {
                Instance.setCurrent(current);
                // The code's output is gathered into a string instead of any page writer. It is
                // logged at info level only when a logger name was given, and dropped otherwise.
                String msg = PalioCompiler.executeToBuffer(code.code);
                if (logger != null) {
                    Logger.getLogger(instance, logger).info(msg);
                }
            }
            catch (Throwable e) {
                if (logger == null) {
                    Logger.error(instance, "executeThread", e);
                }
                else {
                    Logger.getLogger(instance, logger).error(e.toString(), e);
                    Logger.getLogger(instance, logger + ".error").error(
                            e.toString(), e);
                }
            }
        }
    }

    /**
     * Without an explicit flag the new thread runs with an isolated context. A null code starts no
     * thread.
     */
    public void executeThread(PalioCode code) {
        if (code != null) {
            new ThreadExecutor(instance.getCurrent().getObjectID(), true, null,
                    code).start();
        }
    }

    public void executeThread(String logger, PalioCode code) {
        if (code != null) {
            new ThreadExecutor(instance.getCurrent().getObjectID(), true,
                    logger, code).start();
        }
    }

    public void executeThread(Boolean isolated, PalioCode code) {
        if (code != null) {
            new ThreadExecutor(instance.getCurrent().getObjectID(), isolated,
                    null, code).start();
        }
    }

    public void executeThread(Boolean isolated, String logger, PalioCode code) {
        if (code != null) {
            new ThreadExecutor(instance.getCurrent().getObjectID(), isolated,
                    logger, code).start();
        }
    }

    public static String executeToBuffer(PalioCode code) throws PalioException {
        return code == null ? null : PalioCompiler.executeToBuffer(code.code);
    }

    /**
     * @param redirect
     *            true to discard text written during execution
     */
    public static Object execute(Boolean redirect, PalioCode code)
            throws PalioException {
        if (code == null) {
            return null;
        }
        // A null redirect counts as false. Output is then written to the current writer as usual.
        if (redirect != null && redirect.booleanValue()) {
            // save writer
            Current current = Instance.getCurrent();
            PrintWriter writer = current.getWriter();
            current.setWriter(null);
            try {
                return PalioCompiler.executeWithReturn(code.code);
            }
            finally { // restore writer
                // Restoring in finally keeps later output of the page flowing to the original
                // writer even when the code throws or returns early.
                current.setWriter(writer);
            }
        }
        else {
            return PalioCompiler.executeWithReturn(code.code);
        }
    }

    /**
     * Invoke Java method.
     */
    public Object invoke(Object object, String methodName,
            Object[] parametersClass, Object[] parameters)
            throws ClassNotFoundException, IllegalAccessException,
            InvocationTargetException, NoSuchMethodException {
        // A null parameters array calls the public no-argument method.
        if (parameters == null) { // zero parameters
            return object.getClass().getMethod(methodName, (Class[]) null)
                    .invoke(object, (Object[]) null);
        }
        else {
            Class[] params = new Class[parameters.length];
            // With no type list, every type comes from the runtime class of its argument. A Long
            // argument therefore only matches a Long parameter, not long, and a null argument
            // throws NullPointerException.
            if (parametersClass == null) {
                parametersClass = params;
            }
            for (int i = 0; i < parameters.length; i++) {
                if (parametersClass[i] != null) {
                    if (parametersClass[i] instanceof String) {
                        params[i] = Class.forName((String) parametersClass[i]);
                    }
                    else {
                        params[i] = (Class) parametersClass[i];
                    }
                }
                else {
                    // An entry in parametersClass may be a class name, which is loaded with
                    // Class.forName, or a Class object. A null entry falls back to the argument's
                    // class.
                    params[i] = parameters[i].getClass();
                }
            }
            // getMethod needs an exact type match and finds public methods only.
            return object.getClass().getMethod(methodName, params).invoke(
                    object, parameters);
        }
    }

    /**
     * Sleep in the given time (in seconds)
     * 
     * @param time
     *            time in seconds
     */
    public static void sleep(Long time) {
        try {
            // Seconds are turned into milliseconds, e.g. 2 becomes 2000. A negative time throws
            // IllegalArgumentException. An interrupt ends the sleep early without notice, and the
            // thread's interrupt flag is left cleared.
            Thread.sleep(time.longValue() * 1000);
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Sleep in the given time (in milliseconds)
     * 
     * @param time
     *            time in milliseconds
     */
    public static void sleepMillis(Long time) {
        try {
            Thread.sleep(time.longValue());
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Execute source of a given object and return the result.
     * 
     * @param objectID
     *            ID of the object
     */
    public static Object object(Long objectID) throws PalioException {
        return object(objectID, null);
    }

    /**
     * Execute source of a given object and return the result.
     * 
     * @param objectID
     *            ID of the object
     * @param args
     *            arguments of object (represented by vector)
     */
    public static Object object(Long objectID, Object[] args)
            throws PalioException {
        if (objectID != null) {
            // A null ID gives null without looking anything up. args may be null.
            return Instance.getCurrent().getInstance().getObject(objectID)
                    .execute(args);
        }
        return null;
    }

    public final Object object(String objectCode) throws PalioException {
        return object(objectCode, null);
    }

    public final Object object(String objectCode, Object[] args)
            throws PalioException {
        return object(instance.getElementByCodeCache().getElementByCode(
                Instance.OBJECTS, objectCode), args);
    }

    /**
     * Check if value is null. Return true when object is null, empty string,
     * empty collection. In other cases - false.
     * 
     * @param value
     *            value to test
     */
    public static Boolean isNull(Object value) {
        // Only null and the empty String count as null here. A blank string is not null, and
        // because overloads are picked at compile time, an empty collection or array typed as
        // Object is not null either.
        return value == null || value.equals("") ? TRUE : FALSE;
    }

    /**
     * Check if value is null. Return true when object is null, empty string,
     * empty collection. In other cases - false.
     * 
     * @param value
     *            value to test
     */
    public static Boolean isNull(Collection value) {
        return value == null || value.size() <= 0 ? TRUE : FALSE;
    }

    /**
     * Check if value is null. Return true when all elements in collection are
     * null (or empty string) or when collection is empty (length is equal 0).
     * In other cases - return false.
     * 
     * @param values
     *            values
     */
    public static Boolean isNull(Object[] values) {
        // An empty array counts as null, as does one whose elements are all null or "". The loop
        // stops at the first element that is neither.
        if (values == null) {
            return TRUE;
        }
        boolean ok = true;
        for (int i = 0; ok && i < values.length; i++) {
            ok = values[i] == null || values[i].equals("");
        }
        return ok ? TRUE : FALSE;
    }

    /**
     * Return true when object is not null, not empty string, not empty
     * collection. In other cases - return false.
     * 
     * @param value
     *            value to test
     */
    public static Boolean isNotNull(Object value) {
        return value == null || value.equals("") ? FALSE : TRUE;
    }

    /**
     * Return true when object is not null, not empty string, not empty
     * collection. In other cases - return false.
     * 
     * @param value
     *            value to test
     */
    public static Boolean isNotNull(Collection value) {
        return value == null || value.size() <= 0 ? FALSE : TRUE;
    }

    /**
     * Return true when any element in collection is not null (or empty string).
     * If collection is empty (length is equal 0) or all elements are null - 
     * return false.
     * 
     * @param values
     *            values
     */
    public static Boolean isNotNull(Object[] values) {
        if (values == null) {
            return FALSE;
        }
        // This returns true as soon as one element is neither null nor "". An empty array gives
        // false.
        boolean ok = false;
        for (int i = 0; ok == false && i < values.length; i++) {
            ok = values[i] != null && !values[i].equals("");
        }
        return ok ? TRUE : FALSE;
    }

    /**
     * Test if given parameters are not null. This parameters must be global or
     * dynamic.
     * 
     * @param paramNames
     *            names of parameters
     */
    public static Boolean isNotNullParams(Object[] paramNames) {
        Current current = Instance.getCurrent();
        for (int i = 0; i < paramNames.length; i++) {
            Object value = current.getDynamicParam((String) paramNames[i]);
            if (value == null || value.equals("")) {
                return FALSE;
            }
            // Every element of an array value must be non-empty. An empty array passes, because
            // there is no element to fail.
            if (value instanceof Object[]) {
                Object[] vector = (Object[]) value;
                for (int j = 0; j < vector.length; j++) {
                    if (vector[j] == null || vector[j].equals("")) {
                        return FALSE;
                    }
                }
            }
        }
        return TRUE;
    }

    /**
     * Convert parameters which name is given in array into java.util.Date class
     * instance (when parameters are not empty and Strings). Format of date is
     * locale one.
     * 
     * @param paramNames
     *            names of parameters
     */
    public static void toDateParams(Object[] paramNames) {
        toDateParams(paramNames, null, null);
    }

    public static void toDateParams(Object[] paramNames, String pattern) {
        toDateParams(paramNames, pattern, null);
    }

    public static void toDateParams(Object[] paramNames, String pattern,
            String locale) {
        // Array values are converted in place inside the stored array. Scalars are replaced
        // through setUniversalParam. Values must be Strings, and a string that no format accepts
        // becomes null.
        Current current = Instance.getCurrent();
        for (int i = 0; i < paramNames.length; i++) {
            Object value = current.getDynamicParam((String) paramNames[i]);
            if (value != null && !value.equals("")) {
                if (value instanceof Object[]) {
                    Object[] vector = (Object[]) value;
                    for (int j = 0; j < vector.length; j++) {
                        if (vector[j] != null && !vector[j].equals("")) {
                            vector[j] = toDate(((String) vector[j]), pattern,
                                    locale);
                        }
                    }
                }
                else {
                    current.setUniversalParam((String) paramNames[i], toDate(
                            (String) value, pattern, locale));
                }
            }
        }
    }

    /**
     * Convert parameters which name is given in array into Long class instance
     * (when parameters are not empty and Strings).
     * 
     * @param paramNames
     *            names of parameters
     */
    public static void toLongParams(Object[] paramNames) {
        Current current = Instance.getCurrent();
        for (int i = 0; i < paramNames.length; i++) {
            Object value = current.getDynamicParam((String) paramNames[i]);
            if (value != null && !value.equals("")) {
                if (value instanceof Object[]) {
                    Object[] vector = (Object[]) value;
                    for (int j = 0; j < vector.length; j++) {
                        if (vector[j] != null && !vector[j].equals("")) {
                            // Unparsable text throws NumberFormatException, unlike toLong(String),
                            // which returns null. Names earlier in the list are already converted
                            // when a later one fails.
                            vector[j] = new Long((String) vector[j]);
                        }
                    }
                }
                else {
                    current.setUniversalParam((String) paramNames[i],
                            new Long((String) value));
                }
            }
        }
    }

    /**
     * Convert parameters which name is given in array into BigDecimal class
     * instance (when parameters are not empty and Strings). Format of numer is
     * locale one.
     * 
     * @param paramNames
     *            names of parameters
     */
    public static void toBigDecimalParams(Object[] paramNames)
            throws PalioException {
        toBigDecimalParams(paramNames, null, null, null);
    }

    public static void toBigDecimalParams(Object[] paramNames,
            String removeChar, String decimalChar) throws PalioException {
        toBigDecimalParams(paramNames, removeChar, decimalChar, null);
    }

    public static void toBigDecimalParams(Object[] paramNames,
            String removeChar, String decimalChar, Long newScale)
            throws PalioException {
        // A parse failure throws PalioException after earlier names have already been converted.
        // Array elements are replaced in place.
        Current current = Instance.getCurrent();
        for (int i = 0; i < paramNames.length; i++) {
            Object value = current.getDynamicParam((String) paramNames[i]);
            if (value != null && !value.equals("")) {
                if (value instanceof Object[]) {
                    Object[] vector = (Object[]) value;
                    for (int j = 0; j < vector.length; j++) {
                        if (vector[j] != null && !vector[j].equals("")) {
                            vector[j] = toBigDecimal((String) vector[j],
                                    removeChar, decimalChar, newScale);
                        }
                    }
                }
                else {
                    current.setUniversalParam((String) paramNames[i],
                            toBigDecimal((String) value, removeChar,
                                    decimalChar, newScale));
                }
            }
        }
    }

    /**
     * Return the same date.
     * 
     * @param value
     *            date
     */
    public static Date toDate(Date value) {
        return value;
    }

    /**
     * Get date truncated to the given unit (all smaller fields are reset).
     * 
     * @param mode
     *            1 - year, 2 - month, 3 - day, 4 - hour, 5 - minute,
     *            6 - second
     */
    public static Date toDate(Date value, Long mode) throws PalioException {
        // A null date returns null before mode is read. Otherwise mode must be 1 to 6, and any
        // other value throws PalioException.
        if (value != null) {
            int m = mode.intValue();
            Instance instance = Instance.getCurrent().getInstance();
            Calendar calendar = Calendar.getInstance(instance.getTimeZone(),
                    instance.getLocale());
            calendar.setTime(value);
            switch (m) {
            case 1: // year
                // Calendar months are zero-based, so 0 is the first month. For example, mode 3 on
                // a 14:35:20 time gives 00:00:00 of the same day, and mode 2 gives the first day
                // of that month.
                calendar = new GregorianCalendar(calendar.get(Calendar.YEAR),
                        0, 1, 0, 0, 0);
                break;
            case 2: // month
                calendar = new GregorianCalendar(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), 1, 0, 0, 0);
                break;
            case 3: // day
                calendar = new GregorianCalendar(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar
                                .get(Calendar.DATE), 0, 0, 0);
                break;
            case 4: // hour
                calendar = new GregorianCalendar(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar
                                .get(Calendar.DATE), calendar
                                .get(Calendar.HOUR_OF_DAY), 0, 0);
                break;
            case 5: // minute
                calendar = new GregorianCalendar(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar
                                .get(Calendar.DATE), calendar
                                .get(Calendar.HOUR_OF_DAY), calendar
                                .get(Calendar.MINUTE), 0);
                break;
            case 6: // second
                calendar = new GregorianCalendar(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar
                                .get(Calendar.DATE), calendar
                                .get(Calendar.HOUR_OF_DAY), calendar
                                .get(Calendar.MINUTE), calendar
                                .get(Calendar.SECOND));
                break;
            default:
                throw new PalioException("Error.InvalidScaleMode");
            }
            // The field constructor leaves milliseconds at 0, so even mode 6 drops them.
            return calendar.getTime();
        }
        return null;
    }

    /**
     * Convert value into Date using "locale" pattern of date.
     * 
     * @param value
     *            date
     */
    public static Date toDate(String value) {
        // The formats are tried in a fixed order and the first that parses wins. DateFormat.parse
        // accepts a leading match and ignores trailing text, so a shorter format tried earlier
        // could succeed on a longer value and drop its later fields. A value that no format
        // accepts gives null. The shared formats are not thread-safe, so each parses under its
        // own lock.
        if (value != null) {
            try {
                synchronized (Utils.timeStampFormat1) {
                    return Utils.timeStampFormat1.parse(value);
                }
            }
            catch (ParseException e0) {
                try {
                    synchronized (Utils.timeStampFormat2) {
                        return Utils.timeStampFormat2.parse(value);
                    }
                }
                catch (ParseException e1) {
                    try {
                        synchronized (Utils.dateFormat) {
                            return Utils.dateFormat.parse(value);
                        }
                    }
                    catch (ParseException e2) {
                        try {
                            return Instance.getCurrent().getInstance()
                                    .getDateFormat().parse(value);
                        }
                        catch (ParseException e3) {
                            return null;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Convert value into Date using "locale" pattern of date.
     * 
     * @param value
     *            date
     * @param pattern
     *            pattern of format
     */
    public static Date toDate(String value, String pattern) {
        if (pattern == null || pattern.equals("")) {
            return toDate(value);
        }
        try {
            Instance instance = Instance.getCurrent().getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern,
                    instance.getLocale());
            // Lenient parsing rolls out-of-range fields over instead of failing, e.g. month 13
            // becomes the first month of the next year.
            dateFormat.setLenient(true);
            return dateFormat.parse(value);
        }
        catch (ParseException e) {
            return null;
        }
    }

    /**
     * Convert value into Date using "locale" pattern of date.
     * 
     * @param value
     *            date
     * @param pattern
     *            pattern of format
     */
    public static Date toDate(String value, String pattern, String locale) {
        if (locale == null || locale.equals("")) {
            return toDate(value, pattern);
        }
        try {
            // One code serves as both language and country, e.g. "pl" becomes language "pl" and
            // country "PL". A locale also requires a non-null pattern.
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern,
                    new Locale(locale.toLowerCase(), locale.toUpperCase()));
            dateFormat.setLenient(true);
            return dateFormat.parse(value);
        }
        catch (ParseException e) {
            return null;
        }
    }

    /**
     * Return the String.
     * 
     * @param value
     *            string
     */
    public static String toString(String value) {
        return value;
    }

    /**
     * Convert value to string using toString() method of class Object.
     * 
     * @param value
     *            object
     */
    public static String toString(Object value) {
        if (value != null) {
            // Overloads are chosen at compile time, so a Date passed as Object would otherwise use
            // Date.toString(). This routes it to the instance date format.
            if (value instanceof Date) {
                return toString((Date) value);
            }
            return value.toString();
        }
        return null;
    }

    /**
     * Convert value into String using "locale" pattern of date.
     * 
     * @param date
     *            date
     */
    public static String toString(Date value) {
        return value != null ? Instance.getCurrent().getInstance()
                .getDateFormat().format(value) : null;
    }

    /**
     * Convert value into String using "pattern" pattern of date.
     * 
     * @param date
     *            date
     * @param pattern
     *            pattern of format
     */
    public static String toString(Date value, String pattern) {
        return value != null ? new SimpleDateFormat(pattern, Instance
                .getCurrent().getInstance().getLocale()).format(value) : null;
    }

    /**
     * Convert value into String using "locale" pattern of date.
     * 
     * @param date
     *            date
     * @param locale
     *            patternpattern of format
     */
    public static String toString(Date value, String pattern, String locale) {
        // locale and pattern must be non-null. The code is used as both language and country.
        return value != null ? new SimpleDateFormat(pattern, new Locale(
                locale.toLowerCase(), locale.toUpperCase())).format(value)
                : null;
    }

    /**
     * Convert value into String.
     * 
     * @param value
     *            Long value
     */
    public static String toString(Long value) {
        return value != null ? value.toString() : null;
    }

    /**
     * Convert value into String.
     * 
     * @param value
     *            BigDecimal number
     */
    public static String toString(BigDecimal value) {
        return value != null ? value.toString() : null;
    }

    /**
     * Convert value into String using given separators.
     * 
     * @param value
     *            BigDecimal number
     * @param thousandSeparator
     *            separator of grups of three digits (can be null)
     * @param decimalSeparator
     *            separator of decimal (ten legth) part
     */
    public static String toString(BigDecimal value, String thousandSeparator,
            String decimalSeparator) {
        if (value == null)
            return null;
        // The sign is taken first and the value made absolute, so the unscaled digits never hold a
        // '-'. The minus is put back at the front at the end, e.g. -0.05 gives "-0,05".
        int sign = value.signum();
        value = value.abs();
        String digits = value.unscaledValue().toString();
        int scale = value.scale();
        int length = digits.length();
        // Worked example with thousand separator " " and decimal separator ",": 1234567.89 has
        // unscaled digits "123456789", scale 2 and length 9, so prec starts at 7. After a digit is
        // appended, prec counts the integer digits still to come. A thousand separator goes in
        // when that count is a positive multiple of 3, and the decimal separator goes in when it
        // reaches 0. The result is "1 234 567,89".
        int prec = length - scale;
        StringBuffer out = new StringBuffer(128);
        if (prec > 0) { // integer part present
            for (int i = 0; i < length; i++) {
                out.append(digits.charAt(i));
                --prec;
                // The two branches cannot both apply, because the separator needs prec > 0 and the
                // decimal point needs prec == 0. With a null thousandSeparator, digits are never
                // grouped.
                if (thousandSeparator != null && prec > 0 && prec % 3 == 0) {
                    out.append(thousandSeparator);
                }
                else if (prec == 0 && scale > 0) {
                    out.append(decimalSeparator);
                }
            }
        }
        else {
            // Here the value is below 1. For 0.05 the digits are "5", scale 2, prec -1, so this
            // writes "0" and the separator, then -prec zeros, then the digits: "0,05". A zero with
            // scale 2 gives "0,00".
            out.append('0').append(decimalSeparator);
            while (prec++ < 0)
                out.append('0');
            out.append(digits);
        }
        if (sign == -1) {
            out.insert(0, '-');
        }
        return out.toString();
    }

    /**
     * Convert value into String using given separators and scale.
     * 
     * @param value
     *            BigDecimal number
     * @param thousandSeparator
     *            separator of grups of three digits (can be null)
     * @param decimalSeparator
     *            separator of decimal (ten legth) part
     * @param scale
     *            scale
     * @param trim
     *            when false, the value is truncated to scale instead of
     *            rounded
     */
    public static String toString(BigDecimal value, String thousandSeparator,
            String decimalSeparator, Long scale, Boolean trim) {
        // Unlike the other overloads, value and trim must be non-null here: comparing a null value
        // or unboxing a null trim throws NullPointerException. Zero is skipped because it needs no
        // cutting.
        if (trim == false && value.compareTo(new BigDecimal(0)) != 0) {
            // Truncation drops the digits past scale. For example, 12.3456 with scale 2 becomes
            // 12.34, and the later setScale then has nothing to round. With trim true the same
            // value rounds half-even to 12.35.
            value = value.setScale(scale.intValue(), BigDecimal.ROUND_DOWN);
        }
        return toString(value, thousandSeparator, decimalSeparator, scale);
    }

    /**
     * Convert value into String using given number pattern.
     * 
     * @param value
     *            BigDecimal number
     * @param pattern
     *            number pattern (like in java.text.DecimalFormat)
     */
    public static String toString(BigDecimal value, String pattern) {
        if (value == null) {
            return null;
        }
        // The DecimalFormat uses the symbols of the JVM default locale, not the instance locale.
        return new DecimalFormat(pattern).format(value);
    }

    /**
     * Convert value rounded to given scale into String using given separators.
     * 
     * @param value
     *            BigDecimal number
     * @param thousandSeparator
     *            separator of grups of three digits (can be null)
     * @param decimalSeparator
     *            separator of decimal (ten legth) part
     */
    public static String toString(BigDecimal value, String thousandSeparator,
            String decimalSeparator, Long newScale) {
        // Half-even rounding sends a tie to the even digit, e.g. 2.345 gives 2.34 and 2.355 gives
        // 2.36.
        return value != null ? toString(value.setScale(newScale.intValue(),
                BigDecimal.ROUND_HALF_EVEN), thousandSeparator, decimalSeparator)
                : null;
    }

    /**
     * Convert value into String using specified charset.
     * 
     * @param value
     *            byte array
     * @param charset
     *            character set
     */
    public static String toString(byte[] value, String charset)
            throws UnsupportedEncodingException {
        return value != null ? new String(value, charset) : null;
    }

    /**
     * Convert value into String using default charset.
     * 
     * @param value
     *            byte array
     */
    public static String toString(byte[] value) {
        // The JVM default charset is used, so the same bytes may decode differently on another
        // host.
        return value != null ? new String(value) : null;
    }

    /**
     * Convert String into bytes array.
     * 
     * @param value
     *            string
     * @param charset
     *            character set
     */
    public static byte[] toBytes(String value, String charset)
            throws UnsupportedEncodingException {
        return value != null ? value.getBytes(charset) : null;
    }

    /**
     * Convert String into bytes array using default character set.
     * 
     * @param value
     *            string
     */
    public static byte[] toBytes(String value) {
        return value != null ? value.getBytes() : null;
    }

    /**
     * Convert value into String in format used for displaying currency
     * (depending on settings of the instance).
     * 
     * @param value
     *            BigDecimal number
     */
    public static String toCurrency(BigDecimal value) {
        Instance instance = Instance.getCurrent().getInstance();
        // Scale and separators come from the instance, and rounding is half-even as in the other
        // scaled overloads.
        return value != null ? toString(value.setScale(instance
                .getCurrencyScale(), BigDecimal.ROUND_HALF_EVEN), instance
                .getCurrencyThousand(), instance.getCurrencyDecimal()) : null;
    }

    /**
     * Convert value into String. "Y" for true and "N" for other.
     * 
     * @param value
     *            value
     */
    public static String toString(Boolean value) {
        // A null value gives "N", the same as false.
        return value != null ? (value.booleanValue() ? "Y" : "N") : "N";
    }

    /**
     * Join values into comma separated String. Returns null for null or empty
     * table.
     * 
     * @param values
     *            values
     */
    public static String toString(Object[] values) {
        if (values == null || values.length == 0) {
            return null;
        }
        StringBuilder buffer = new StringBuilder(512);
        for (int i = 0; i < values.length; i++) {
            // A null element is written as "null", e.g. [1, null, a] gives "1,null,a".
            buffer.append(values[i]);
            buffer.append(',');
        }
        // This removes the comma after the last element. The array is never empty at this point,
        // so there is always one to remove.
        buffer.setLength(buffer.length() - 1);
        return buffer.toString();
    }

    /**
     * Convert value (coresponding to a boolean) to Boolean. The result is true
     * if value is "Y" and false for rest of values.<br>
     * 
     * @param value
     *            object (boolean)
     */
    public static Boolean toBoolean(String value) {
        // Only the exact string "Y" is true, so "y" and null are false.
        return value != null ? (value.equals("Y") ? TRUE : FALSE) : FALSE;
    }

    /**
     * Return the given object.
     * 
     * @param value
     *            Long value
     */
    public static Long toLong(Long value) {
        return value;
    }

    /**
     * Convert value of string to Long object.
     * 
     * @param value
     *            string representation
     */
    public static Long toLong(String value) {
        try {
            // A null or unparsable string gives null, because both raise NumberFormatException.
            return new Long(value);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Convert value to Long. If value is null, then return null value.
     * 
     * @param value
     *            BigDecimal number
     */
    public static Long toLong(BigDecimal value) {
        // longValue drops the fraction toward zero, e.g. 2.9 gives 2 and -2.9 gives -2. Values
        // outside the long range wrap.
        return value != null ? new Long(value.longValue()) : null;
    }

    /**
     * Return the given object.
     * 
     * @param value
     *            BigDecimal number
     */
    public static BigDecimal toBigDecimal(BigDecimal value) {
        return value;
    }

    /**
     * Return BigDecimal value with attached scale.
     * 
     * @param value
     *            BigDecimal number
     */
    public static BigDecimal toBigDecimal(BigDecimal value, Long newScale) {
        return value != null ? value.setScale(newScale.intValue(),
                BigDecimal.ROUND_HALF_EVEN) : null;
    }

    /**
     * Convert string representation of (decimal point as .) numer into
     * BigDecimal object.
     * 
     * @param value
     *            string
     */
    public static BigDecimal toBigDecimal(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new BigDecimal(value);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Convert string representation of (decimal point as .) numer into
     * BigDecimal object.
     * 
     * @param value
     *            string
     * @param removeChar
     *            character that will be removed
     * @param decimalChar
     *            character that will be treated as decimal
     */
    public static BigDecimal toBigDecimal(String value, String removeChar,
            String decimalChar) throws PalioException {
        // An empty string counts as no value here. Unlike the one-argument overload, an unparsable
        // string raises a PalioException instead of returning null.
        if (value == null || value.equals("")) {
            return null;
        }
        try {
            // Only the first character of removeChar and decimalChar is used, so they must not be
            // empty strings. When removeChar is null, only NUL characters would be dropped. When
            // decimalChar is null, '.' is the decimal mark.
            char remove = removeChar != null ? removeChar.charAt(0) : '\0';
            char decimal = decimalChar != null ? decimalChar.charAt(0) : '.';
            StringBuffer buffer = new StringBuffer(128);
            int pos = 0;
            int length = value.length();
            while (pos < length) {
                char c = value.charAt(pos++);
                if (c != remove) {
                    if (c == decimal) {
                        buffer.append('.');
                    }
                    else {
                        buffer.append(c);
                    }
                }
            }
            // Example: "1 234,56" with remove " " and decimal "," is rebuilt as "1234.56" before
            // parsing.
            return new BigDecimal(buffer.toString());
        }
        catch (NumberFormatException e) {
            throw new PalioException(e);
        }
    }

    /**
     * Convert string representation of (decimal point as .) numer into
     * BigDecimal object.
     * 
     * @param value
     *            string
     * @param removeChar
     *            character that will be removed
     * @param decimalChar
     *            character that will be treated as decimal
     */
    public static BigDecimal toBigDecimal(String value, String removeChar,
            String decimalChar, Long newScale) throws PalioException {
        // A null newScale keeps whatever scale the parsed text had, so "1.50" stays at scale 2.
        BigDecimal v = toBigDecimal(value, removeChar, decimalChar);
        if (newScale != null) {
            return v != null ? v.setScale(newScale.intValue(),
                    BigDecimal.ROUND_HALF_EVEN) : null;
        }
        else {
            return v;
        }
    }

    /**
     * Convert value to BigDecimal.<br>
     * 
     * @param value
     *            Long number
     */
    public static BigDecimal toBigDecimal(Long value) {
        return value != null ? BigDecimal.valueOf(value.longValue())
                : null;
    }

    /**
     * If expression - execute code.
     * 
     * @param expression
     *            expression (boolean)
     * @param thenCode
     *            then block
     * @param elseCode
     *            else block
     */
    public static void _if(Boolean expression, PalioCode thenCode,
            PalioCode elseCode) throws PalioException {
        // A null expression counts as false and runs elseCode, which must then be non-null.
        if (expression != null && expression.booleanValue() == true) {
            PalioCompiler.execute(thenCode.code);
        }
        else {
            PalioCompiler.execute(elseCode.code);
        }
    }

    /**
     * If expression - execute code.
     * 
     * @param expression
     *            expression (boolean)
     * @param thenCode
     *            then block
     */
    public static void _if(Boolean expression, PalioCode thenCode)
            throws PalioException {
        if (expression != null && expression.booleanValue()) {
            PalioCompiler.execute(thenCode.code);
        }
    }

    /**
     * Peculiar operator: _if(condition, a, b).
     * 
     * @param expression
     *            expression (boolean)
     * @param thenValue
     *            then returned value
     * @param elseValue
     *            else returned value
     */
    public static Object _if(Boolean expression, Object thenValue,
            Object elseValue) {
        return expression != null && expression.booleanValue() == true ? thenValue
                : elseValue;
    }

    /**
     * End source execution and return null value.
     */
    public static void _return() throws ReturnException {
        _return(null);
    }

    /**
     * End source execution and return value.
     * 
     * @param value
     *            returned value
     */
    public static void _return(Object value) throws ReturnException {
        // The return travels as an exception up to the executor. _try rethrows it, so the return
        // still reaches the caller.
        throw new ReturnException(value);
    }

    /**
     * Execute code when given boolean parameter is true.
     * 
     * @param expression
     *            variable, containing expression
     * @param code
     *            code to execute
     */
    public static void _for(String expression, PalioCode code)
            throws PalioException {
        Current current = Instance.getCurrent();
        Object value;
        // The condition parameter is read again before each pass, so the body must set it to false
        // or null to stop. A non-Boolean value throws ClassCastException.
        while ((value = current.getUniversalParam(expression)) != null
                && ((Boolean) value).booleanValue() == true) {
            PalioCompiler.execute(code.code);
        }
    }

    /**
     * Execute given for each element of vector.
     * 
     * @param name
     *            name of local parameter representing element
     * @param list
     *            vector of elements
     * @param code
     *            code to execute
     */
    public static void _for(String name, Collection list, PalioCode code)
            throws PalioException {
        if (list != null) {
            Current current = Instance.getCurrent();
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                current.setDynamicParam(name, iterator.next());
                PalioCompiler.execute(code.code);
            }
        }
    }

    /**
     * Execute code for each element of vector when given boolean parameter is
     * true.
     * 
     * @param name
     *            name of local parameter representing element
     * @param list
     *            vector of elements
     * @param exp
     *            parameter stroing boolean value
     * @param code
     *            code to execute
     */
    public static void _for(String name, Collection list, String exp,
            PalioCode code) throws PalioException {
        if (list != null) {
            Current current = Instance.getCurrent();
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                // The flag is checked before an element is taken, so a false or null flag ends the
                // loop without consuming the next element.
                Boolean flag = (Boolean) current.getUniversalParam(exp);
                if (flag != null && flag.booleanValue()) {
                    current.setDynamicParam(name, iterator.next());
                    PalioCompiler.execute(code.code);
                }
                else {
                    return;
                }
            }
        }
    }

    /**
     * Execute code for each element of vector where element number is less than
     * integer value.
     * 
     * @param name
     *            name of local parameter representing element
     * @param list
     *            vector of elements
     * @param size
     *            max size of iteration
     * @param code
     *            code to execute
     */
    public static void _for(String name, Collection list, Long size,
            PalioCode code) throws PalioException {
        if (list != null && size != null) {
            Current current = Instance.getCurrent();
            Iterator iterator = list.iterator();
            int s = size.intValue();
            // hasNext is tested first, so the counter only drops for elements actually run. A size
            // of 0 or less runs nothing. Example: size 3 over 5 elements runs the first 3.
            while (iterator.hasNext() && s-- > 0) {
                current.setDynamicParam(name, iterator.next());
                PalioCompiler.execute(code.code);
            }
        }
    }

    /**
     * Execute code for each element of java.util.Vector in reverse order.
     * 
     * @param name
     *            name of local parameter representing element
     * @param list
     *            vector of elements
     * @param code
     *            code to execute
     */
    public static void forRev(String name, List list, PalioCode code)
            throws PalioException {
        if (list != null) {
            Current current = Instance.getCurrent();
            // The iterator starts after the last element, so previous() walks from the end toward
            // the start.
            ListIterator iterator = list.listIterator(list.size());
            while (iterator.hasPrevious()) {
                current.setDynamicParam(name, iterator.previous());
                PalioCompiler.execute(code.code);
            }
        }
    }

    /**
     * Execute code for every value from java.util.Enumeration.
     * 
     * @param name
     *            name of local parameter representing element
     * @param enumeration
     *            Enumeration of values
     * @param code
     *            code to execute
     */
    public static void _for(String name, Enumeration enumeration, PalioCode code)
            throws PalioException {
        if (enumeration != null) {
            Current current = Instance.getCurrent();
            while (enumeration.hasMoreElements()) {
                current.setDynamicParam(name, enumeration.nextElement());
                PalioCompiler.execute(code.code);
            }
        }
    }

    /**
     * Execute code for each element of vector where element number is less than
     * integer value.
     * 
     * @param name
     *            name of local parameter representing element
     * @param list
     *            vector of elements
     * @param size
     *            max size of iteration
     * @param code
     *            code to execute
     */
    public static void _for(String name, Object[] list, Long size,
            PalioCode code) throws PalioException {
        if (list != null && size != null) {
            Current current = Instance.getCurrent();
            int s = size.intValue();
            for (int i = 0; i < list.length && s-- > 0; i++) {
                current.setDynamicParam(name, list[i]);
                PalioCompiler.execute(code.code);
            }
        }
    }

    /**
     * Execute code for each element of java.lang.Vector.
     * 
     * @param name
     *            name of local parameter representing element
     * @param list
     *            vector of elements
     * @param code
     *            code to execute
     */
    public static void _for(String name, Object[] list, PalioCode code)
            throws PalioException {
        if (list != null) {
            Current current = Instance.getCurrent();
            for (int i = 0; i < list.length; i++) {
                current.setDynamicParam(name, list[i]);
                PalioCompiler.execute(code.code);
            }
        }
    }

    /**
     * Execute code for each element of vector in reverse order.
     * 
     * @param name
     *            name of local parameter representing element
     * @param list
     *            vector of elements
     * @param code
     *            code to execute
     */
    public static void forRev(String name, Object[] list, PalioCode code)
            throws PalioException {
        if (list != null) {
            Current current = Instance.getCurrent();
            for (int i = list.length - 1; i >= 0; i--) {
                current.setDynamicParam(name, list[i]);
                PalioCompiler.execute(code.code);
            }
        }
    }

    /**
     * Execute code as many time as given value.
     * 
     * @param count
     *            iteration count
     * @param code
     *            code to execute
     */
    public static void _for(Long count, PalioCode code) throws PalioException {
        // intValue keeps only the low 32 bits of count, so values beyond the int range wrap. A
        // count of 0 or less runs nothing.
        int iterationCount = count.intValue();
        for (int i = 0; i < iterationCount; i++) {
            PalioCompiler.execute(code.code);
        }
    }

    /**
     * Try to execute code and catch exception
     * 
     * @param tryCode
     *            code to execute
     * @param catchCode
     *            code to execute when exception is catch
     */
    public static void _try(PalioCode tryCode, PalioCode catchCode)
            throws PalioException {
        try {
            PalioCompiler.tryExecute(tryCode.code);
        }
        catch (ReturnException e) {
            // A ReturnException carries a _return out of the try block. It must be caught before
            // Throwable and rethrown so the return is not run as a failure.
            throw e;
        }
        catch (Throwable e) {
            // The exception is visible to the catch code only while it runs. It is cleared in
            // finally even when the catch code itself throws.
            Instance.getCurrent().setLastException(e);
            try {
                PalioCompiler.execute(catchCode.code);
            }
            finally {
                Instance.getCurrent().setLastException(null);
            }
        }
    }

    /**
     * Try tu execute code and catch exception
     * 
     * @param tryCode
     *            code to execute
     * @param catchCode
     *            code to execute when exception is catch
     * @param finallyCode
     *            code to execute finally
     */
    public static void _try(PalioCode tryCode, PalioCode catchCode,
            PalioCode finallyCode) throws PalioException {
        try {
            PalioCompiler.tryExecute(tryCode.code);
        }
        catch (ReturnException e) {
            throw e;
        }
        catch (Throwable e) {
            Instance.getCurrent().setLastException(e);
            try {
                PalioCompiler.execute(catchCode.code);
            }
            finally {
                Instance.getCurrent().setLastException(null);
            }
        }
        finally {
            // The finally code runs after any catch code, after the last exception has been
            // cleared. It also runs when the try block returns through ReturnException or the
            // catch code throws.
            PalioCompiler.execute(finallyCode.code);
        }
    }

    /**
     * Sum all values (of type Long) in table according to values.
     * 
     * @param argl
     *            vector of values
     * @param agg
     *            true if in given set is aggregate
     */
    public static Long _addLong(Object[] argl, boolean[] agg) {
        // Each agg[i] picks add (true) or subtract (false). Operands must be Long, the sum wraps
        // on overflow, and an empty argl returns 0.
        long sum = 0;
        for (int i = 0; i < argl.length; i++) {
            if (agg[i]) { // aggregation
                sum += ((Long) argl[i]).longValue();
            }
            else { // deduction
                sum -= ((Long) argl[i]).longValue();
            }
        }
        return new Long(sum);
    }

    /**
     * Sum all values (of type BigDecimal) in table according to values.
     * 
     * @param argl
     *            vector of values
     * @param agg
     *            true if in given set is aggregate
     */
    public static BigDecimal _addBigDecimal(Object[] argl, boolean[] agg) {
        // Long operands are added into a separate long and joined to the BigDecimal sum once at
        // the end. Example: [1.5, +2, -3] gives a result of 1.5 and a wholePart of -1, so the
        // return is 0.5. Every non-BigDecimal operand must be a Long, or a ClassCastException is
        // thrown. agg must be at least as long as argl.
        long wholePart = 0;
        BigDecimal result = null;
        for (int i = 0; i < argl.length; i++) {
            if (argl[i] instanceof BigDecimal) {
                if (result == null) {
                    if (agg[i]) { // aggregation
                        result = (BigDecimal) argl[i];
                    }
                    else { // deduction
                        // A deducted first operand is negated, so the running result has the right
                        // sign before anything is added to it.
                        result = ((BigDecimal) argl[i]).negate();
                    }
                }
                else {
                    if (agg[i]) { // aggregation
                        result = result.add((BigDecimal) argl[i]);
                    }
                    else { // deduction
                        result = result.subtract((BigDecimal) argl[i]);
                    }
                }
            }
            else {
                if (agg[i]) { // aggregation
                    wholePart += ((Long) argl[i]).longValue();
                }
                else { // deduction
                    wholePart -= ((Long) argl[i]).longValue();
                }
            }
        }
        // With no BigDecimal operands the answer is the long sum as a BigDecimal, and an empty
        // argl gives 0. The long sum wraps silently beyond the long range.
        if (result == null) {
            return BigDecimal.valueOf(wholePart);
        }
        else if (wholePart == 0L) {
            return result;
        }
        else {
            return result
                    .add(BigDecimal.valueOf(wholePart));
        }
    }

    /**
     * Multiply all values of type Long in table according to values.
     * 
     * @param argl
     *            vector of values
     */
    public static Long _multiplyLong(Object[] argl) {
        // Every operand must be a Long. An empty argl returns 1, and the product wraps silently
        // past the long range.
        long mul = 1L;
        for (int i = 0; i < argl.length; i++) {
            mul *= ((Long) argl[i]).longValue();
        }
        return new Long(mul);
    }

    /**
     * Multiply all values of type BigDecimal in table according to values.
     * 
     * @param argl
     *            vector of values
     * @param agg
     *            true for multiplication, false for division
     */
    public static BigDecimal _multiplyBigDecimal(Object[] argl, boolean[] agg) {
        // Long multipliers are collected in a plain long and applied once at the end. A product
        // beyond the long range wraps silently. Division uses the scale of the running BigDecimal
        // result. Example: [10.00, 3 divided, 2 multiplied] gives 10.00 / 3 = 3.33 (scale 2,
        // half-even), then times 2 gives 6.66. Rounding therefore happens before the Long factors
        // are applied. A zero divisor throws ArithmeticException.
        long wholePart = 1;
        BigDecimal result = null;
        for (int i = 0; i < argl.length; i++) {
            if (argl[i] instanceof BigDecimal) {
                BigDecimal bd = (BigDecimal) argl[i];
                if (result == null) {
                    if (agg[i]) { // aggregation
                        result = bd;
                    }
                    else { // deduction
                        // When the first BigDecimal operand is a divisor, it is divided into the
                        // Long multipliers gathered so far, at their scale of 0.
                        result = BigDecimal.valueOf(wholePart).divide(bd, BigDecimal.ROUND_HALF_EVEN);
                        wholePart = 1;
                    }
                }
                else {
                    if (agg[i]) { // aggregation
                        result = result.multiply(bd);
                    }
                    else { // deduction
                        result = result.divide(bd, BigDecimal.ROUND_HALF_EVEN);
                    }
                }
            }
            else {
                long value = ((Long) argl[i]).longValue();
                if (agg[i]) {
                    wholePart *= value;
                }
                else {
                    // A Long divisor is applied to the BigDecimal result right away, starting from
                    // the Long multipliers gathered so far when no BigDecimal has been seen yet.
                    // Only the Long multipliers after it are deferred into wholePart.
                    if (result == null) {
                        result = BigDecimal.valueOf(wholePart);
                        wholePart = 1;
                    }
                    result = result.divide(BigDecimal.valueOf(value),
                            BigDecimal.ROUND_HALF_EVEN);
                }
            }
        }
        // With no BigDecimal operands and no divisors, the plain product is returned as a
        // BigDecimal. An empty argl returns 1.
        if (result == null) {
            return BigDecimal.valueOf(wholePart);
        }
        else if (wholePart == 1L) {
            return result;
        }
        else {
            return result
                    .multiply(BigDecimal.valueOf(wholePart));
        }
    }

    /**
     * Return the default instance's page.
     */
    public static Long defaultPageID() {
        return Instance.getCurrent().getInstance().getDefaultPageID();
    }

    /**
     * Return the current page.
     */
    public static Long currentPage() {
        return Instance.getCurrent().getPageID();
    }

    /**
     * Return current object ID
     */
    public static Long currentObject() {
        return Instance.getCurrent().getObjectID();
    }

    /**
     * Return current instance
     */
    public static String currentInstance() {
        return Instance.getCurrent().getInstance().getName();
    }

    /**
     * Create shallow copy of table
     */
    public static Object[] clone(Object[] table) {
        // The copy is shallow: both arrays share the element objects.
        return table.clone();
    }

    /**
     * Create shallow copy of linked list
     */
    public static LinkedList clone(LinkedList table) {
        return (LinkedList) table.clone();
    }

    public String javaClass(Object value) {
        return value.getClass().getName();
    }

    // compatibility methods
    public static void condition(Boolean expression, PalioCode thenCode,
            PalioCode elseCode) throws PalioException {
        _if(expression, thenCode, elseCode);
    }

    public static void condition(Boolean expression, PalioCode thenCode)
            throws PalioException {
        _if(expression, thenCode);
    }

    public static Object condition(Boolean expression, Object thenValue,
            Object elseValue) {
        return _if(expression, thenValue, elseValue);
    }

    public static void loop(String name, PalioCode code) throws PalioException {
        _for(name, code);
    }

    public static void loop(String name, Collection list, PalioCode code)
            throws PalioException {
        _for(name, list, code);
    }

    public static void loop(String name, Object[] list, PalioCode code)
            throws PalioException {
        _for(name, list, code);
    }

    public static void loop(Long count, PalioCode code) throws PalioException {
        _for(count, code);
    }

    // HTML utilities

    public static String mediaURL(Object urlAddr) {
        return Page.mediaURL(urlAddr);
    }

    public static String jsURL(Object urlAddr) {
        return Page.jsURL(urlAddr);
    }

    public static String pageURL(String jspAddr, Object paramNames,
            Object paramValues, String anchor) {
        return Page.pageURL(jspAddr, paramNames, paramValues,
                anchor);
    }

    public static String pageURL(String jspAddr, Object anchor,
            String ptParam) {
        return Page.pageURL(jspAddr, anchor, ptParam);
    }

    public static String pageURL(String jspAddr, Object anchor, Object ptParam) {
        return Page.pageURL(jspAddr, anchor, ptParam);
    }

    public static String pageURL(String jspAddr, Object paramNames) {
        return Page.pageURL(jspAddr, paramNames);
    }

    public static String pageURL(Object paramNames, Object paramValues,
            String anchor) {
        return Page.pageURL(paramNames, paramValues, anchor);
    }

    public static String pageURL(Object paramNames, String anchor) {
        return Page.pageURL(paramNames, anchor);
    }

    public static String pageURL(Object paramNames, Object anchor) {
        return Page.pageURL(paramNames, anchor);
    }

    public static String pageURL(Object paramNames) {
        return Page.pageURL(paramNames);
    }

    public static void redirect(String addr, String anchor, PalioCode paramName)
            throws PalioException {
        Page.redirectObject(addr, anchor, paramName);
    }

    public static void redirect(String addr, String anchor)
            throws PalioException {
        Page.redirectObject(addr, anchor, null);
    }

    public static void redirect(String addr) throws PalioException {
        Page.redirectObject(addr, null, null);
    }

    public static void lastError() {
        palio.modules.Error.stackTrace();
    }

    /**
     * value is typed Object, so this always uses isNull(Object). An empty collection or array
     * passed here runs no code.
     */
    public static void ifNull(Object value, PalioCode thenCode)
            throws PalioException {
        if (isNull(value)) {
            PalioCompiler.execute(thenCode.code);
        }
    }

    public static void ifNotNull(Object value, PalioCode thenCode)
            throws PalioException {
        if (isNotNull(value)) {
            PalioCompiler.execute(thenCode.code);
        }
    }

    public static void ifNull(Object value, PalioCode thenCode,
            PalioCode elseCode) throws PalioException {
        if (isNull(value)) {
            PalioCompiler.execute(thenCode.code);
        }
        else {
            PalioCompiler.execute(elseCode.code);
        }
    }

    public static void ifNotNull(Object value, PalioCode thenCode,
            PalioCode elseCode) throws PalioException {
        if (isNotNull(value)) {
            PalioCompiler.execute(thenCode.code);
        }
        else {
            PalioCompiler.execute(elseCode.code);
        }
    }

}
