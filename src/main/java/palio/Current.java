/*
 * Holds the state of one page run: the instance, session, request and response, the global
 * parameters, the writer that output goes to, and the current object execution context that backs
 * '@' local variables. Each global value is stored as an Object array, and single values are
 * wrapped in one-element arrays. There are three ways to build one: from an HTTP request (which
 * also parses multipart uploads into parameters), for a scheduler run, or by copying another
 * context. The parameter accessors check for a leading '@' and go either to the object context or
 * to the global map. The error methods build one summary line, log it, and then render it through
 * the error formatter when both a writer and a formatter are set.
 */
package palio;

import groovy.xml.MarkupBuilder;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

import palio.config.PalioConfig;
import palio.modules.Util;
import palio.pelements.PPage;
import palio.pelements.PSession;
import palio.pelements.PUser;

public final class Current {

    private final Instance instance;

    private PSession session;

    private String clientType;

    /**
     * getGlobalParam returns only element 0 of each array, while getGlobalParamTable returns the
     * whole array.
     */
    private HashMap<String, Object[]> paramsMap = new HashMap<String, Object[]>();

    private String clientIP;

    private HashMap headers;

    private String queryProtocol;

    private String queryHost;

    private String queryURI;

    private String queryParams;

    private HttpServletRequest request;

    private HttpServletResponse response;

    private OutputStream outputStream;

    private PrintWriter writer;

    private ErrorFormatter errorFormatter;

    private Throwable lastException;

    private PPage page;

    private ObjectExecutionContext object;

    /**
     * Null until setModuleData first stores a value, so reads before then return null.
     */
    private HashMap moduleData = null;

    /**
     * Incremented by counterCheck. The request and scheduler constructors start it at 1, while the
     * copy constructor leaves it at 0.
     */
    private int iteratorCounter;

    /**
     * Holds a single job: a later runOnFinish call replaces an earlier one.
     */
    private Runnable runOnFinish;

    private MarkupBuilder markupBuilder = null;


    public Map getParams() {
        // HashMap.clone is shallow, so adding or removing keys in the result leaves this context
        // alone, but the value arrays are shared with it.
        return (Map) paramsMap.clone();
    }

    public MarkupBuilder getMarkupBuilder() {
        // The builder is bound to whatever writer is set on the first call, so a later setWriter
        // does not redirect an existing builder.
        if (markupBuilder == null)
            markupBuilder = new MarkupBuilder(getWriter());
        return markupBuilder;
    }


    /**
     * With cloneLocals false, both contexts share one parameter map and see each other's writes;
     * with true, the map is copied shallowly. Request, response, writer, error formatter and
     * runOnFinish are not copied and stay null.
     */
    public Current(Current c, boolean cloneLocals) {
        instance = c.instance;
        session = c.session;

        clientType = c.clientType;

        if (cloneLocals)
            paramsMap = (HashMap<String, Object[]>) c.paramsMap.clone();
        else
            paramsMap = c.paramsMap;

        clientIP = c.clientIP;
        headers = c.headers;
        queryProtocol = c.queryProtocol;
        queryHost = c.queryHost;
        queryURI = c.queryURI;
        queryParams = c.queryParams;

        lastException = c.lastException;

        page = c.page;

        // The source must have a non-null object execution context, or this line throws
        // NullPointerException.
        object = c.object.clone();

        if (c.moduleData != null)
            moduleData = (HashMap) c.moduleData.clone();
    }

    /**
     * Used for scheduled runs: no request, session or error formatter, so errors are only logged,
     * and the writer discards what the run prints.
     */
    public Current(Instance inst) {
        instance = inst;
        writer = new PrintWriter(Writer.nullWriter());
        iteratorCounter = 1;
        clientType = "scheduler";
    }

    /**
     * Konstruktor Current
     *
     * @param i  Instance
     * @param ew ErrorFormatter
     */
    public Current(Instance i, ErrorFormatter ew) {
        // Request, session, page, writer and object context stay null. writeError only logs until
        // setWriter supplies a writer.
        instance = i;

        errorFormatter = ew;
        iteratorCounter = 1;
    }

    /**
     * Konstruktor Current
     *
     * @param i                Instance
     * @param errFormatter     ErrorFormatter
     * @param cT               String
     * @param pg               PPage
     * @param _request         HttpServletRequest
     * @param _response        HttpServletResponse
     * @param params           Map
     * @param _session         PSession
     * @param _clientIP        String
     * @param _headers         HashMap
     * @param _queryProtocol   String
     * @param _queryHost       String
     * @param _queryURI        String
     * @param _queryParameters String
     */
    public Current(Instance i, ErrorFormatter errFormatter, String cT, PPage pg, HttpServletRequest _request, HttpServletResponse _response, Map params, PSession _session, String _clientIP, HashMap _headers, String _queryProtocol, String _queryHost, String _queryURI, String _queryParameters) throws PalioException {

        instance = i;

        session = _session;

        clientType = cT;

        page = pg;

        clientIP = _clientIP;

        headers = _headers;

        request = _request;

        response = _response;

        // Each key is cast to String and each value to Object[]. A value of any other type fails
        // here with ClassCastException.
        for (Map.Entry entry : (Set<Map.Entry>) params.entrySet())
            paramsMap.put((String) entry.getKey(), (Object[]) entry.getValue());

        queryProtocol = _queryProtocol;
        queryHost = _queryHost;
        queryURI = _queryURI;
        queryParams = _queryParameters;

        errorFormatter = errFormatter;

        iteratorCounter = 1;

        // pg must be non-null. _PageID is stored before uploads are parsed, so a posted form field
        // named _PageID is appended after it and getGlobalParam still returns the page ID.
        setGlobalParam("_PageID", pg.getID());

        if (session != null)
            session.activate();

        // Only multipart bodies are parsed; other requests keep just the parameters passed in.
        if (ServletFileUpload.isMultipartContent(new ServletRequestContext(request)))
            parseUploadForm();

    }

    /**
     * Form fields are decoded with the configured charset and appended to any existing values of
     * that name, so two fields 'a' with x and y give [x, y]. A file part replaces any earlier
     * value with four elements: the content bytes, the file name with its path removed, the size
     * as a Long, and the content type.
     */
    private void parseUploadForm() throws PalioException {

        try {
            DiskFileItemFactory factory = new DiskFileItemFactory();

            // Parts up to 0x10000 bytes (64 KiB) stay in memory; larger ones are written to
            // temporary files by the factory.
            factory.setSizeThreshold(0x10000);

            ServletFileUpload upload = new ServletFileUpload(factory);

            for (FileItem file : upload.parseRequest(request)) {

                if (file.isFormField()) {

                    try {

                        Object value[] = paramsMap.get(file.getFieldName());


                        if (value == null) {

                            paramsMap.put(file.getFieldName(), new Object[]{file.getString(PalioConfig.getCharset())});

                            continue;

                        }

                        paramsMap.put(file.getFieldName(), expandArray(value, file.getString(PalioConfig.getCharset())));

                        continue;

                    } catch (UnsupportedEncodingException e) {

                        throw PalioException.putException(e);

                    }

                }

                paramsMap.put(file.getFieldName(), new Object[]{file.get(), Util.removePath(file.getName()), new Long(file.getSize()), file.getContentType()});

            }


        } catch (FileUploadException e) {

            throw PalioException.putException(e);

        }

    }

    /**
     * Returns a new array one element longer with newElement at the end, so [a, b] plus c gives
     * [a, b, c]. The old array is not changed.
     */
    private Object[] expandArray(Object oldArray[], Object newElement) {

        int length = oldArray.length;

        Object[] array = new Object[length + 1];

        System.arraycopy(oldArray, 0, array, 0, length);

        array[length] = newElement;

        return array;

    }

    public final Instance getInstance() {
        return instance;
    }

    public final PrintWriter getWriter() {
        return writer;
    }

    public final void setWriter(PrintWriter w) {
        writer = w;
    }

    public final void setOutputStream(OutputStream os) {
        outputStream = os;
    }

    public final OutputStream getOutputStream() {
        return outputStream;
    }

    public final HttpServletRequest getRequest() {
        return request;
    }

    public final HttpServletResponse getResponse() {
        return response;
    }

    /**
     * Metoda getLocalParam
     * Zwraca zmienną lokalną @var
     *
     * @param param String
     * @return Object
     */
    public final Object getLocalParam(String param) throws RuntimeException {

        // Local variables live in the object execution context, so without one every local access
        // fails.
        if (object == null) {

            throw new RuntimeException("No object execution context");

        } else {

            // A name without '@' is logged as a warning and then prefixed, so 'x' and '@x' read
            // the same variable. An empty name throws StringIndexOutOfBoundsException from charAt.
            if (param.charAt(0) != '@') {

                Logger.warn(getErrorMessage("No '@' in method getLocalParam(" + param + ')', null, null, null));

                param = '@' + param;

            }

            return object.getLocal(param);

        }

    }

    /**
     * Metoda setLocalParam
     *
     * @param param String
     * @param value Object
     */
    public final void setLocalParam(String param, Object value) throws RuntimeException {

        if (object == null) {

            throw new RuntimeException("No object execution context");

        } else {

            if (param.charAt(0) != '@') {

                // Unlike the warning in getLocalParam, this one names the object, which it takes
                // from object.getObject().
                String msg = getErrorMessage("No '@' in method setLocalParam(", param, ") in ", object.getObject().toString());

                Logger.warn(msg, null);

                param = '@' + param;

            }

            object.setLocal(param, value);

        }

    }

    /**
     * Metoda getGlobalParam
     * Zwraca zmienną systemową bez nawiasów
     *
     * @param param String
     * @return Object
     */
    public final Object getGlobalParam(String param) {

        // Only the first value of a repeated field is returned, and an unknown name gives null.
        Object value[] = paramsMap.get(param);

        if (value == null)
            return null;
        else
            return value[0];
    }

    public final Object[] getGlobalParamTable(String param) {
        return paramsMap.get(param);
    }

    public final void setGlobalParam(String param, Object value) {
        paramsMap.put(param, new Object[]{value});
    }

    public final void setGlobalParam(String param, Object value[]) {
        paramsMap.put(param, value);
    }


    /**
     * Metoda getUniversalParam
     * Obsluguje lokalne i globalne zmienne
     *
     * @param param String
     * @return Object
     */
    public final Object getUniversalParam(String param) {

        // Note that '@name' throws when no object context is set, while a global name never needs
        // one.
        if (param.charAt(0) == '@')
            return getLocalParam(param);
        else
            return getGlobalParam(param);

    }

    public final Object[] getUniversalParamTable(String param) {

        if (param.charAt(0) == '@') {

            Object value = getLocalParam(param);

            // A local is returned only if it is null or already an Object[]; a String local, for
            // example, throws instead of being wrapped.
            if (value == null || (value instanceof Object[]))
                return (Object[]) value;

            throw new RuntimeException("Local variable is not a vector: " + param);

        } else {

            return getGlobalParamTable(param);

        }

    }

    public final void setUniversalParam(String param, Object value) {
        if (param.charAt(0) == '@')
            setLocalParam(param, value);
        else
            setGlobalParam(param, value);
    }

    public final void setUniversalParam(String param, Object value[]) {
        if (param.charAt(0) == '@')
            setLocalParam(param, value);
        else
            setGlobalParam(param, value);
    }

    /**
     * An array passed as a plain Object is stored as the global array itself, not wrapped, so
     * getGlobalParamTable then returns it unchanged.
     */
    public final void setDynamicParam(String param, Object value) {

        if (param.charAt(0) == '@')
            setLocalParam(param, value);
        else if (value instanceof Object[])
            setGlobalParam(param, (Object[]) value);
        else
            setGlobalParam(param, value);

    }

    public final Object getDynamicParam(String param) {

        // Returns the whole array for a global but the raw stored value for a local, so callers
        // must handle both shapes.
        if (param.charAt(0) == '@')
            return getLocalParam(param);
        else
            return getGlobalParamTable(param);
    }

    /**
     * Metoda getParam
     * Zmienna systemowa
     *
     * @param param String
     * @return Object[]
     */
    public final Object[] getParam(String param) {
        return getGlobalParamTable(param);
    }

    /**
     * Metoda setParam
     * Zmienna systemowa
     *
     * @param param String
     * @param value Object[]
     */
    public final void setParam(String param, Object value[]) {
        paramsMap.put(param, value);
    }

    public final void setParam(String param, Object value) {
        paramsMap.put(param, new Object[]{value});
    }

    /**
     * With a user, the user is logged in and the session returned by login is kept, with the old
     * session passed along. Without a user, an existing session is kept and null is returned; if
     * there is none, a new session is created with no user.
     */
    public final Long createSession(PUser user) throws PalioException {

        if (user != null)
            session = user.login(clientIP, headers, session);
        else if (session != null)
            return null;
        else
            session = new PSession(instance, null, clientIP, headers);


        // Cookies are written, and the ID returned, only when a session was set above.
        if (instance.isSessionCookies())
            Utils.loginCookies(response, instance.getName(), session);

        return session.getID();
    }

    public void clearSession(PSession expectedSession) {

        // A null argument changes nothing. Otherwise the session is cleared only when its ID
        // equals the expected session's ID; if there is no session, it stays null.
        if (expectedSession != null)
            if (session != null) {
                if (session.getID().equals(expectedSession.getID()))
                    session = null;
            } else {
                session = null;
            }
    }

    public final PSession getSession() {
        return session;
    }

    public final Throwable getLastException() {
        return lastException;
    }

    public void runOnFinish(Runnable job) {
        runOnFinish = job;
    }

    /**
     * Package-private. Does nothing when no job was registered.
     */
    void finish() {
        if (runOnFinish != null)
            runOnFinish.run();
    }

    public final void setLastException(Throwable ex) {
        lastException = ex;
    }

    public final void writeError(String logText, Object msg) {
        writeError(logText, msg, null, null, null);
    }

    /**
     * Metoda writeError
     *
     * @param logText        String
     * @param msg            Object
     * @param logHeadingName String
     * @param logHeadingText Object
     */
    public final void writeError(String logText, Object msg, String logHeadingName, Object logHeadingText) {
        writeError(logText, msg, logHeadingName, logHeadingText, null);
    }

    /**
     * Metoda getErrorMessage
     *
     * @param logText        String
     * @param msg            Object
     * @param logHeadingName String
     * @param logHeadingText Object
     * @return String
     */
    private final String getErrorMessage(String logText, Object msg, String logHeadingName, Object logHeadingText) {

        // Builds 'Instance name | SessionID: id | Page: id (code) | Object: id (code) | logText
        // msg | headingName headingText' and leaves out the parts that are absent. The session ID
        // comes from Instance.getCurrent(), not from this object's field.
        Long sessionID = null;

        String msgString = null;

        String logHeadingTextString = null;

        // A capacity estimate: 70 characters for the fixed labels plus the lengths of the variable
        // texts. IDs are not counted, so long IDs can push the message past the estimate.
        int reserved = 70;

        PSession currentSession = Instance.getCurrent().getSession();

        if (currentSession != null)
            sessionID = currentSession.getID();

        if (page != null)
            reserved += page.getCode().length();

        if (object != null)
            reserved += object.getCode().length();

        reserved += instance.getName().length();

        if (logText != null)
            reserved += logText.length();

        if (msg != null) {

            msgString = msg.toString();

            reserved += msgString.length();

        }

        if (logHeadingName != null) {

            reserved += logHeadingName.length();

            if (logHeadingText != null) {

                logHeadingTextString = logHeadingText.toString();

                reserved += logHeadingTextString.length();

            }
        }

        StringBuilder msgBuffer = new StringBuilder(reserved);

        msgBuffer.append("Instance ").append(instance.getName()).append(" | ");

        if (sessionID != null)
            msgBuffer.append("SessionID: ").append(sessionID).append(" | ");

        if (page != null)
            msgBuffer.append("Page: ").append(page.getID()).append(" (").append(page.getCode()).append(") | ");

        if (object != null)
            msgBuffer.append("Object: ").append(object.getID()).append(" (").append(object.getCode()).append(")");

        // A null logText is appended as the text 'null'.
        msgBuffer.append(" | ").append(logText);

        if (msg != null)
            msgBuffer.append(msgString);

        if (logHeadingName != null) {

            msgBuffer.append(" | ").append(logHeadingName);

            if (logHeadingText != null) {
                msgBuffer.append(logHeadingTextString);
            }

        }

        // Only reports that the estimate was too small; the whole message is still returned.
        if (msgBuffer.length() > reserved)
            Logger.fatal(instance, "Current log count: " + msgBuffer.length() + ", reserved: " + reserved);

        return msgBuffer.toString();

    }

    /**
     * Zwraca nazwę loggera dla wyjątku
     *
     * @param ex Throwable
     * @return String
     */
    private String getLogger(Throwable ex) {

        // A PalioException that carries a logger name uses that name. Any other throwable, or
        // null, goes to 'jpalio.error'.
        if (ex instanceof PalioException) {

            String logger = ((PalioException) ex).getLogger();

            if (logger != null) {

                return logger;

            }

        }

        return "jpalio.error";

    }

    public final void writeError(String logText, Object msg, String logHeadingName, Object logHeadingText, Throwable ex) {
        writeError(logText, msg, logHeadingName, logHeadingText, ex, getLogger(ex));
    }

    public final void writeStackTraceError(String logText, Object msg, String logHeadingName, Object logHeadingText, Throwable ex) {
        writeStackTraceError(logText, msg, logHeadingName, logHeadingText, ex, getLogger(ex));
    }

    /**
     * Metoda writeError
     *
     * @param logText        String
     * @param msg            Object
     * @param logHeadingName String
     * @param logHeadingText Object
     * @param ex             Throwable
     * @param loggerName     String
     */
    public final void writeError(String logText, Object msg, String logHeadingName, Object logHeadingText, Throwable ex, String loggerName) {

        // The error is logged first and then rendered. Only this text reaches the formatter, so no
        // stack trace is shown on the page; writeStackTraceError passes the throwable itself.
        String errorMessage = getErrorMessage(logText, msg, logHeadingName, logHeadingText);

        String exceptionMessage = null;

        if (ex != null) {

            if (ex instanceof SQLException) {

                // The vendor code comes first: error code 1 gives '1 : ' followed by
                // ex.toString().
                exceptionMessage = ((SQLException) ex).getErrorCode() + " : " + ex.toString();

            } else {

                exceptionMessage = ex.toString();

            }

            Logger.getLogger(instance, loggerName).error(errorMessage + " (" + exceptionMessage + ')');

        } else {

            Logger.getLogger(instance, loggerName).error(errorMessage);

        }

        // Any failure while rendering, including an IOException from the formatter, is logged and
        // swallowed, so reporting an error does not itself throw.
        try {

            if ((writer != null) && (errorFormatter != null)) {
                errorFormatter.writeError(writer, errorMessage, exceptionMessage);
            }

        } catch (Throwable e) {

            Logger.error(instance, "Can't write Error:", e);

        }

    }

    /**
     * Metoda writeStackTraceError
     *
     * @param logText        String
     * @param msg            Object
     * @param logHeadingName String
     * @param logHeadingText Object
     * @param ex             Throwable
     * @param loggerName     String
     */
    public final void writeStackTraceError(String logText, Object msg, String logHeadingName, Object logHeadingText, Throwable ex, String loggerName) {

        // The throwable goes to both the logger and the formatter, so HTML_STYLE prints the full
        // stack trace.
        String errorMessage = getErrorMessage(logText, msg, logHeadingName, logHeadingText);

        if (ex != null) {
            Logger.getLogger(instance, loggerName).error(errorMessage, ex);
        } else {
            Logger.getLogger(instance, loggerName).error(errorMessage);
        }

        try {

            if ((writer != null) && (errorFormatter != null)) {
                errorFormatter.writeError(writer, errorMessage, ex);
            }

        } catch (Throwable e) {

            Logger.error(instance, "Can't write Error:", e);

        }
    }

    public final PPage getPage() {
        return page;
    }

    public final Long getPageID() {
        return page != null ? page.getID() : null;
    }

    public final String getPageCode() {
        return page != null ? page.getCode() : null;
    }

    public final Long getObjectID() {
        return object == null ? null : object.getID();
    }

    public ObjectExecutionContext getObjectExecutionContext() {
        return object;
    }

    public final Object getObjectParam(Long paramIndex) {
        if (object == null)
            return null;

        Object[] params = object.getParams();

        // paramIndex is unboxed, so a null index throws NullPointerException, and an index outside
        // the array throws ArrayIndexOutOfBoundsException.
        return params != null ? params[paramIndex.intValue()] : null;
    }

    public final long getObjectParamsCount() {
        if (object == null) {
            return 0;
        } else {
            return object.getParamsCount();
        }

    }

    public void setObjectExecutionContext(ObjectExecutionContext context) {
        object = context;
    }

    public final String getClientType() {
        return clientType;
    }

    public final String getClientIP() {
        return clientIP;
    }

    public final String getQueryProtocol() {
        return queryProtocol;
    }

    public final String getQueryHost() {
        return queryHost;
    }

    public final String getQueryURI() {
        return queryURI;
    }

    public final String getQueryParams() {
        return queryParams;
    }

    public final void counterCheck() throws PalioException {

        // The check sees the value before the increment. Starting from 1, calls 1 through 100000
        // pass and call 100001 throws. Nothing resets the counter, so the limit covers the whole
        // life of this context.
        if (iteratorCounter++ > 100000)
            throw new PalioException(Messages.getLabel("Error.ObjectKink"));
    }

    public final Object getModuleData(String key) {
        return moduleData != null ? moduleData.get(key) : null;
    }

    public final void setModuleData(String key, Object value) {
        if (moduleData == null) {
            moduleData = new HashMap(32);
        }

        moduleData.put(key, value);
    }


}
