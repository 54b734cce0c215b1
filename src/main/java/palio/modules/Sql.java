/*
 * Gives PalioScript scripts access to databases through the connectors of the owning Instance,
 * plus static helpers that work on result rows held as Object[] arrays. The helpers build
 * IN-clause strings, merge two row collections without duplicates, sort rows by column positions
 * and index rows into hash or tree maps. The instance methods send reads, single-row reads,
 * writes, LOB writes, procedure and function calls and sequence lookups either to the instance's
 * default data connector or to a connector looked up by name and cast to SQLConnectable. The
 * transaction methods start a transaction on each connector, run a compiled script block, then
 * commit and stop. On failure they roll back, and they retry once when the failure carries the
 * reconnect code.
 */
package palio.modules;

import groovy.lang.Closure;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import palio.Constants;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.compiler.ReturnException;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;

/** <p>Module <i>sql</i> dostepny w skryptach.</p>
 *
 * <p>Module <i>sql</i> implementuj¹cy metody dostepne w skryptach PalioScript, pozwalaj¹ce operowac na bazie danych.</p>
 */
public final class Sql extends Module implements Constants {

  static {
    // Runs once when the class is loaded and registers this class under the script name "sql". The
    // meaning of the third argument is decided by ModuleManager.
    ModuleManager.registerModule("sql", Sql.class, 2);
  }

  /**
   * Value returned by getVersion.
   */
  private static final String VERSION = "1.2.1";

  @Override
  public final String getVersion() {
    return VERSION;
  }

  /**
   * The module is bound to one Instance, and every connector method below reaches its connectors
   * through it.
   */
  public Sql(Instance instance) {
    super(instance);
  }

// == Low-Level methods ===========================================================================

  /** <p>Tworzy tekstowy zapis (String) zbioru, do warunku IN zapytania.</p>
   *
   * <p>Przyjmuje tablicê obiektów i zwraca jako zbiór liczb lub jako zbiór ³añcuchów znakowych.</p>
   *
   * <p>U¿ycie w skryptach:</p>
   * <pre>
   *  &nbsp;<b>String</b>&nbsp;&nbsp;<i>in</i>&nbsp;&nbsp;=&nbsp;<i>sql</i>.<b>toInQuery</b>(&lt;...&gt; [,&lt;...&gt;] [,@...] etc.);
   * </pre>
   */
  public static String toInQuery(Object[] array) {
    // A null or empty array returns null, not "()", so scripts must check for null before putting
    // the result into a query.
    if (array == null || array.length == 0) return null;
    StringBuilder sb = new StringBuilder(1024);
    sb.append('(');
    // Only the first element's type decides the quoting. If it is a String, every element is
    // quoted through String.valueOf. For example, {"a","b'c"} gives ('a','b''c'). Otherwise every
    // element is appended bare, so {1,2} gives (1,2) and a null element gives null.
    if (array[0] instanceof String) {
      for (int i = 0; i < array.length; i++) {
        sb.append('\'');
        // apostrofy podwajane, aby wartosc nie wyszla poza literal SQL
        sb.append(String.valueOf(array[i]).replace("'", "''"));
        sb.append("',");
      }
    } else {
      for (int i = 0; i < array.length; i++) {
        sb.append(array[i]);
        sb.append(',');
      }
    }
    // The array is non-empty here, so the builder always ends with a comma, and this drops it.
    int len = sb.length();
    if (len > 0) sb.setLength(len - 1);
    return sb.append(')').toString();
  }

  /* Tak. To wy¿ej na pewno da siê zrobiæ to bardziej elegancko. */

  /** <p>Tworzy tekstowy zapis (String) zbioru, do warunku IN zapytania.</p>
   *
   * <p>Przyjmuje listê z indeksem i zwraca jako zbiór liczb lub jako zbiór ³añcuchów znakowych.</p>
   *
   * <p>U¿ycie w skryptach:</p>
   * <pre>
   *  &nbsp;<b>String</b>&nbsp;&nbsp;<i>in</i>&nbsp;&nbsp;=&nbsp;<i>sql</i>.<b>toInQuery</b>(&lt;@@&nbsp;/&nbsp;@@&gt;,&nbsp;i);
   * </pre>
   */
  public static String toInQuery(List<Object[]> list, Long index) {
    // Reads column idx of each row. Quoting is decided separately for each row, so a String cell
    // "x" and a Long cell 5 give ('x',5). An empty list gives "()" rather than null. Neither list
    // nor index may be null.
    StringBuilder sb = new StringBuilder(1024);
    Iterator<Object[]> iterator = list.iterator();
    Object[] array;
    // The Long column index from the script is narrowed to int once, before the loop.
    int idx = index.intValue();
    sb.append('(');
    while (iterator.hasNext()) {
      array = iterator.next();
      // A null cell is not a String, so it is appended unquoted as null.
      if (array[idx] instanceof String) sb.append('\'');
      // apostrofy podwajane, aby wartosc nie wyszla poza literal SQL
      sb.append(array[idx] instanceof String ? ((String)array[idx]).replace("'", "''") : array[idx]);
      if (array[idx] instanceof String) {
        sb.append("',");
      } else {
        sb.append(',');
      }
    }
    int len = sb.length();
    // Only a list with elements leaves a comma to cut; "(" alone stays.
    if (len > 1) sb.setLength(len - 1);
    return sb.append(')').toString();
  }

  /** <p>£¹czy obiekty z tablicami dwóch kolekcji, pomijaj¹c duplikaty.</p>
   *
   * <p>U¿ycie w skryptach:</p>
   * <pre>
   *  &nbsp;<i>sql</i>.<b>distinctLink</b>(&lt;@@&nbsp;/&nbsp;@@&gt;,&nbsp;&lt;@@&nbsp;/&nbsp;@@&gt;,&nbsp;[&lt;@index&gt; [,&lt;@index&gt; [&lt;@index&gt; [...]]]]);
   * </pre>
   *
   * <p>Przyk³ad u¿ycia w skryptach:</p>
   * <pre>
   *  &nbsp;<b>Array</b>&nbsp;&nbsp;<i>user</i>&nbsp;&nbsp;=&nbsp;<i>sql</i>.<i>readLine</i>("SELECT&nbsp;*&nbsp;FROM&nbsp;<i>user</i>&nbsp;WHERE&nbsp;id&nbsp;=&nbsp;?",&nbsp;&lt;@4&gt;);
   *  &nbsp;<b>List</b>&nbsp;&nbsp;<i>roles&nbsp;=</i>&nbsp;<i>sql</i>.<i>read</i>("SELECT&nbsp;*&nbsp;FROM&nbsp;role&nbsp;WHERE&nbsp;user&nbsp;=&nbsp;?",&nbsp;&lt;@index&nbsp;/&nbsp;@2&gt;);
   *  &nbsp;<i>sql</i>.<i>distinctLink</i>(&lt;@roles&nbsp;/&nbsp;@@&gt;,&nbsp;&lt;<i>user</i>&nbsp;/&nbsp;@@&nbsp;/&nbsp;@&gt;);
   *  &nbsp;<i>sql</i>.<i>sort</i>(&lt;@roles&nbsp;/&nbsp;@@&gt;,&nbsp;&lt;@index&nbsp;/&nbsp;@2,&nbsp;@1,&nbsp;@0&gt;);
   * </pre>
   */
  public static void distinctLink(Collection<Object[]> linked, Collection<Object[]> link, Object[] indexes) {
    // Moves rows from link into linked, but only those that match no row already in linked on all
    // the given columns. Matching rows are discarded, so link ends up empty either way. Each row
    // is compared against linked as it grows, so a duplicate inside link is also dropped after its
    // first copy. For example, linked [{1,"a"}], link [{1,"b"},{2,"c"}] and indexes {0}: {1,"b"}
    // is dropped and {2,"c"} is appended. If either collection is null, nothing changes.
    if (linked == null || link == null) return;
    Iterator<Object[]> iterator = link.iterator();
    Iterator<Object[]> iteratorLinked;
    Object[] array1;
    Object[] array2;
    Object object1;
    Object object2;
    boolean eq = false; // true - rows equal on the given columns
    // The indexes must be Long objects, as scripts pass them; they are converted to int once,
    // before the loops.
    int[] idx = new int[indexes.length];
    for (int i = 0; i < idx.length; i++) {
      idx[i] = ((Long)indexes[i]).intValue();
    }
    while (iterator.hasNext()) {
      array1 = iterator.next();
      iteratorLinked = linked.iterator();
      while (iteratorLinked.hasNext()) {
        array2 = iteratorLinked.next();
        // Reset for each candidate row. The column loop stops at the first mismatch. Two nulls
        // count as equal; a null and a value count as different.
        eq = true;
        for (int i = 0; eq && i < idx.length; i++) {
          object1 = array1[idx[i]];
          object2 = array2[idx[i]];
          if (object1 == null) {
            if (object2 != null) eq = false;
          } else {
            if (object2 == null || !object1.equals(object2)) eq = false;
          }
        }
        // A match removes the row from link and ends the search, leaving eq true so the row is not
        // added below.
        if (eq) {
          iterator.remove();
          break;
        }
      }
      // eq is false here when no row of linked matched. When linked starts empty, the inner loop
      // never runs and eq keeps its initial false, so the first row of link is always added. With
      // an empty indexes array, every row counts as equal to any linked row, so after that first
      // add the remaining rows are dropped.
      if (!eq) {
        iterator.remove();
        linked.add(array1);
      }
    }
  }

  /** <p>£¹czy obiekty z tablicami dwóch kolekcji pomijaj¹c duplikaty.</p>
   *
   * <p>U¿ycie w skryptach:</p>
   * <pre>
   *  &nbsp;<i>sql</i>.<b>distinctLink</b>(&lt;@@&nbsp;/&nbsp;@@&gt;,&nbsp;&lt;@@&nbsp;/&nbsp;@@&gt;);
   * </pre>
   *
   * <p>Przyk³ad u¿ycia w skryptach:</p>
   * <pre>
   *  &nbsp;<b>List</b>&nbsp;&nbsp;<i>roles</i>&nbsp;&nbsp;=&nbsp;<i>sql</i>.<i>read</i>("SELECT&nbsp;*&nbsp;FROM&nbsp;role&nbsp;WHERE&nbsp;user&nbsp;=&nbsp;1");
   *  &nbsp;<b>List</b>&nbsp;&nbsp;<i>useract</i>&nbsp;=&nbsp;<i>sql</i>.<i>read</i>("SELECT&nbsp;*&nbsp;FROM&nbsp;useract&nbsp;WHERE&nbsp;user&nbsp;=&nbsp;1");
   *  &nbsp;<i>sql</i>.<i>distinctLink</i>(&lt;roles&nbsp;/&nbsp;@@&gt;,&nbsp;&lt;useract&nbsp;/&nbsp;@@&gt;);
   * </pre>
   */
  public static void distinctLink(Collection<Object[]> linked, Collection<Object[]> link) {
    // Same merge as above, but it compares every column, up to the length of each row already in
    // linked. A link row shorter than that row throws ArrayIndexOutOfBoundsException. Extra
    // columns beyond that length are ignored: {1,2,3} in link equals {1,2} in linked and is
    // dropped.
    if (linked == null || link == null) return;
    Iterator<Object[]> iterator = link.iterator();
    Object[] array1;
    Iterator<Object[]> iteratorLinked;
    Object[] array2;
    Object object1;
    Object object2;
    boolean eq = false;
    int n;
    while (iterator.hasNext()) {
      array1 = iterator.next();
      iteratorLinked = linked.iterator();
      while (iteratorLinked.hasNext()) {
        array2 = iteratorLinked.next();
        // Reset for each linked row; null matches only null, and equals decides between other
        // values.
        eq = true;
        for (n = 0; eq && n < array2.length; n++) {
          object1 = array1[n];
          object2 = array2[n];
          if (object1 == null) {
            if (object2 != null) eq = false;
          } else {
            if (object2 == null || !object1.equals(object2)) eq = false;
          }
        }
        if (eq) {
          iterator.remove();
          break;
        }
      }
      if (!eq) {
        iterator.remove();
        linked.add(array1);
      }
    }
  }

  /** <p>Sortuje kolejno elemety kontener, bâ¹¹cy tablic¹ obiektów odczytanych z bazy danych.</p>
   *
   * <p>U¿ycie w skryptach:</p>
   * <pre>
   *  &nbsp;<i>sql</i>.<b>sort</b>(&lt;@@&nbsp;/&nbsp;@@&gt;,&nbsp;&lt;@@&gt;);
   * </pre>
   */
  public static void sort(List<Object[]> resultSet, Object[] indexes) {
    // Sorts the list in place by the listed columns in order, where later columns only break ties.
    // Nulls sort before any value.
    Collections.sort(resultSet, new AdvancedRowComparator(indexes));
  }

  /** <p>Sortuje kolejno elemety kontener, bâ¹¹cy tablic¹ obiektów odczytanych z bazy danych.</p>
   *
   * <p>U¿ycie w skryptach:</p>
   * <pre>
   *  &nbsp;<i>sql</i>.<b>sort</b>(&lt;@@&nbsp;/&nbsp;@@&gt;,&nbsp;&lt;@@&nbsp;/&nbsp;@....&nbsp;/&nbsp;@@&gt;&nbsp;);
   * </pre>
   */
  public static void sort(List<Object[]> resultSet, Long i) {
    // Sorts in place by one column, with nulls first; rows that tie keep their relative order.
    Collections.sort(resultSet, new SimpleRowComparator(i));
  }

  /** <p>Zamienia obiekt typu <i>Collection</i> odczytany z bazy danych na <i>Map</i>.</p>
   *
   * <p>U¿ycie w skryptach:</p>
   * <pre>
   *  &nbsp;<i>sql</i>.<b>toMap</b>(&lt;index&nbsp;/&nbsp;@@&gt;,&nbsp;&lt;@@&nbsp;/&nbsp;@@&gt;,&nbsp;&lt;@index&gt;&nbsp;);
   * </pre>
   */
  public static void toMap(Map<Object, Object[]> index, Collection<Object[]> input, Long column) {
    // Adds rows to the given map keyed by one column. It does not clear the map first, so existing
    // entries stay unless a row has the same key.
    Iterator<Object[]> iterator = input.iterator();
    Object[] array;
    int i = column.intValue();
    while (iterator.hasNext()) {
      array = iterator.next();
      // A null cell is stored under the key " ", a single space. Rows with equal keys overwrite
      // each other, so the last row wins. For a TreeMap, the keys must be comparable with each
      // other, so " " mixed with Long keys throws ClassCastException.
      index.put(array[i] == null ? " " : array[i], array);
    }
  }

  /** <p>Zamienia obiekt typu <i>Collection</i> odczytany z bazy danych na <i>Map</i>.</p>
   *
   * <p>U¿ycie w skryptach:</p>
   * <pre>
   *  &nbsp;<i>sql</i>.<b>toMap</b>(&lt;index&nbsp;/&nbsp;@@&gt;,&nbsp;&lt;@@&nbsp;/&nbsp;@@&gt;,&nbsp;&lt;@index&nbsp;/&nbsp;@...&nbsp;/&nbsp;@&gt;&nbsp;);
   * </pre>
   */
  public static void toMap(Map<Object, Object[]> index, Collection<Object[]> input, Object[] indexes) {
    Iterator<Object[]> iterator = input.iterator();
    Object[] array;
    int[] i = new int[indexes.length];
    // One buffer is reused for every row and emptied after each put.
    StringBuffer buffer = new StringBuffer(2048);
    for (int n = 0; n < i.length; n++) {
      // Column positions must be Long objects, converted to int before the rows are read.
      i[n] = ((Long)indexes[n]).intValue();
    }
    while (iterator.hasNext()) {
      array = iterator.next();
      for (int n = 0; n < i.length; n++) {
        // Column values are joined with no separator. Columns ("1","23") and ("12","3") both give
        // the key "123", and the later row wins. Dates are written with the pattern yyyyMMddHHmmss,
        // and a null column adds "null".
        buffer.append(array[i[n]] instanceof Date ? Palio.toString((Date) array[i[n]], "yyyyMMddHHmmss") : array[i[n]]);
      }
      // Keys here are always Strings, so a TreeMap from toSortedMap orders them as text: "10"
      // sorts before "9".
      index.put(buffer.toString(), array);
      buffer.setLength(0);
    }
  }

  /** <p>Zamienia obiekt typu <i>Collection</i> odczytany z bazy danych na <i>Map</i>.</p>.
   *
   * <p>U¿ycie w skryptach:</p>
   * <pre>
   *  &nbsp;<i>Map</i>&nbsp;&nbsp;<i>index</i>&nbsp;=&nbsp;<i>sql</i>.<b>toMap</b>(&lt;@@&nbsp;/&nbsp;@@&gt;,&nbsp;&lt;@i&gt;);
   * </pre>
   */
  public static HashMap<Object, Object[]> toMap(Collection<Object[]> input, Long i) {
    // Wraps the column-keyed variant in a new HashMap, so the key order is not defined.
    HashMap<Object, Object[]> index = new HashMap<Object, Object[]>();
    toMap(index, input, i);
    return index;
  }

  /** <p>Zamienia obiekt typu <i>Collection</i> odczytany z bazy danych na <i>Map</i>.</p>.
   *
   * <p>U¿ycie w skryptach:</p>
   * <pre>
   *  &nbsp;<i>Map</i>&nbsp;&nbsp;<i>index</i>&nbsp;=&nbsp;<i>sql</i>.<b>toMap</b>(&lt;@@&nbsp;/&nbsp;@@&gt;,&nbsp;&lt;@0&nbsp;/&nbsp;@@...&nbsp;/&nbsp;@@&gt;&nbsp;);
   * </pre>
   */
  public static HashMap<Object, Object[]> toMap(Collection<Object[]> input, Object[] i) {
    // Wraps the multi-column variant; the keys are the joined strings described above.
    HashMap<Object, Object[]> index = new HashMap<Object, Object[]>();
    toMap(index, input, i);
    return index;
  }

  /** <p>Zamienia obiekt typu <i>Collection</i> odczytany z bazy danych na <i>SortedMap</i>.</p>
   *
   * <p>U¿ycie w skryptach:</p>
   * <pre>
   *  &nbsp;<i>SortedMap</i>&nbsp;<i>index</i>&nbsp;=&nbsp;<i>sql</i>.<b>toSortedMap</b>(&lt;@&nbsp;/&nbsp;@&gt;,&nbsp;i);
   * </pre>
   */
  public static TreeMap<Object, Object[]> toSortedMap(Collection<Object[]> input, Long i) {
    // A TreeMap orders the rows by the column value's natural order. A null cell still becomes the
    // key " ".
    TreeMap<Object, Object[]> index = new TreeMap<Object, Object[]>();
    toMap(index, input, i);
    return index;
  }

  /** <p>Zamienia obiekt typu <i>Collection</i> odczytany z bazy danych na <i>SortedMap</i></p>
   *
   * <p>U¿ycie w skryptach:</p>
   * <pre>
   *  &nbsp;<i>SortedMap</i>&nbsp;<i>index</i>&nbsp;=&nbsp;<i>sql</i>.<b>toSortedMap</b>(&lt;@&nbsp;/&nbsp;@&gt;,&nbsp;&lt;@3,2,1&gt;);
   * </pre>
   */
  public static TreeMap<Object, Object[]> toSortedMap(Collection<Object[]> input, Object[] i) {
    // Orders rows by the joined-text key built from the listed columns.
    TreeMap<Object, Object[]> index = new TreeMap<Object, Object[]>();
    toMap(index, input, i);
    return index;
  }


// == Transactions ================================================================================

  /** <p>Wykonuje transakcjê danych na zadanych dowolnych konektorach, w razie niepowodzenia
   * <i>wycofuje</i> wszelkie zmiany wykonane w bazie danych.</p>
   *
   * <p>U¿ycie w skryptach:</p>
   * <pre>
   *  &nbsp;<i>sql</i>.<b>transaction</b>([connector1, connector2, ...], {@... } );
   * </pre>
   *
   * <p>Przyk³ad u¿ycia w skryptach:</p>
   * <pre>
   *  &nbsp;<i>sql</i>.<b>transaction</b>(["fdbc", "query"], {
   *  &nbsp;&nbsp;&nbsp;<i>sql</i>.<i>write</i>("query", "...");
   *  &nbsp;&nbsp;&nbsp;<i>sql</i>.<i>write</i>("fdbc", "...");
   *  &nbsp;<i>}</i>);
   * </pre>
   */
  public final void transaction(Object[] connectors, PalioCode code) throws PalioException {
    // The public entry allows one retry.
    transaction(connectors, code, true);
  }
  /* flag mówi¹cy, czy ponawiaæ transakcje, jeœli aktualnie nie jest prowadzona */
  private final void transaction(Object[] connectors, PalioCode code, boolean retry) throws PalioException {
    // A slot stays null when its connector was never reached before a failure, and the rollback
    // loops skip those slots.
    SQLConnectable[] handlers = new SQLConnectable[connectors.length];
    ReturnException ree = null;

    try {
      for (int i = 0; i < connectors.length; i++) {
        // Connectors are looked up and started in array order. If the third lookup fails, the
        // first two are already started and are rolled back in the catch. A name that is not an
        // SQLConnectable causes a ClassCastException, which takes the Throwable path.
        handlers[i] = (SQLConnectable)instance.getConnector((String)connectors[i]);
        handlers[i].transactionStart();
      }

      // A ReturnException from the block is kept, not treated as a failure. The transactions still
      // commit, and the exception is rethrown only after every commit and stop succeeds.
      try {
        PalioCompiler.tryExecute(code.code);
      } catch (ReturnException re) {
        ree = re;
      }

      // Commits one connector after another. If a later commit fails, the earlier connectors are
      // already committed; the catch then calls rollback and transactionStop on every handler.
      for (int i = 0; i < connectors.length; i++) {
        handlers[i].commit();
        handlers[i].transactionStop();
      }

    } catch (PalioException pe) {
      for (int i = 0; i < connectors.length; i++) {
        if (handlers[i] != null) {
          handlers[i].rollback();
          handlers[i].transactionStop();
        }
      }
      // A failure with code DEDICATED_RECONNECT is retried once. The second call gets retry
      // false, so it cannot retry again.
      if (retry && pe.getCode() == PalioException.DEDICATED_RECONNECT) {
        // No retry while any connector still reports an open transaction; the original exception
        // is rethrown instead.
        for (int i = 0; i < connectors.length; i++) {
          if (handlers[i].isTransaction()) throw PalioException.putException(pe);
        }
        // The second attempt runs with retry false. Its normal return ends this call and the first
        // exception is not rethrown.
        transaction(connectors, code, false);
        return;
      }
      throw PalioException.putException(pe);
    } catch (Throwable thw) {
      // Any other throwable, including a runtime error inside the block, rolls back every started
      // connector and is passed to putException before it is rethrown.
      for (int i = 0; i < connectors.length; i++) {
        if (handlers[i] != null) {
          handlers[i].rollback();
          handlers[i].transactionStop();
        }
      }
      throw PalioException.putException(thw);
    }

    // Rethrown only after a successful commit, so a return inside the block still leaves the
    // changes committed.
    if (ree != null) throw ree;
  }

  /* boolean - czy ponawiaæ transakcje, je¿eli nie jest aktualnie prowadzona
   */
  private void transaction(SQLConnectable sqlc, PalioCode code, boolean retry) throws PalioException {
    // Single-connector form of the transaction method above, with the same order: start, run the
    // block, commit, stop.
    ReturnException ree = null;

    try {
      sqlc.transactionStart();

      try {
        // A ReturnException is held here and rethrown after commit, just as in the multi-connector
        // form.
        PalioCompiler.tryExecute(code.code);
      } catch (ReturnException re) {
        ree = re;
      }

      sqlc.commit();
      sqlc.transactionStop();

    } catch (PalioException pe) {
      // The connector is rolled back and stopped before the retry check, so a retry starts a new
      // transaction.
      sqlc.rollback();
      sqlc.transactionStop();
      // Retried once, with retry false, and only for code DEDICATED_RECONNECT when the connector
      // reports no transaction in progress.
      if (retry && pe.getCode() == PalioException.DEDICATED_RECONNECT && sqlc.isNoTransaction()) {
        transaction(sqlc, code, false);
        return;
      }
      throw PalioException.putException(pe);
    } catch (Throwable thw) {
      // Other throwables also roll back and stop the connector before they are rethrown through
      // putException.
      sqlc.rollback();
      sqlc.transactionStop();
      throw PalioException.putException(thw);
    }

    if (ree != null) throw ree;
  }

  /** <p>Wykonuje kod w transakcji na domyslnym konektorze aplikacji.</p>
   *
   * <p>U¿ycie w skryptach:</p>
   * <pre>
   *  &nbsp;<i>sql</i>.<b>transaction</b>({...});
   * </pre>
   */
  public final void transaction(PalioCode code) throws PalioException {
    // Uses the instance's default data connector, with one retry allowed.
    transaction(instance.getDataConnector(), code, true);
  }

  /** <p>Wykonuje kod w transakcji na zadanym konektorze.</p>
   *
   * <p>U¿ycie w skryptach:</p>
   * <pre>
   *  &nbsp;<i>sql</i>.<b>transaction</b>('connector', {...});
   * </pre>
   */
  public final void transaction(String connector, PalioCode code) throws PalioException {
    // Looks up the connector by name; a connector that is not an SQLConnectable throws
    // ClassCastException before any transaction starts.
    transaction((SQLConnectable)instance.getConnector(connector), code, true);
  }



// == Read methods ================================================================================

  /** <p>Odczytuje wynik zapytania z domyslnego konektora aplikacji.</p>
   *
   * <p>U¿ycie w skryptach:</p>
   * <pre>
   *  &nbsp;<i>sql</i>.<b>read</b>('select * from ...');
   * </pre>
   */
  public final LinkedList<Object[]> read(String query) throws PalioException {
    // The read methods only delegate. They pick the default data connector, or a named connector
    // cast to SQLConnectable, and return the connector's list of rows.
    return instance.getDataConnector().read(query);
  }

  public final LinkedList<Object[]> read(String connector, String query) throws PalioException {
    return ((SQLConnectable)instance.getConnector(connector)).read(query);
  }

  public final LinkedList<Object[]> read(String query, Object[] clobs) throws PalioException {
    return instance.getDataConnector().read(query, clobs);
  }

  public final LinkedList<Object[]> read(String query, Object[] params, Object[] fetch) throws PalioException {
    return instance.getDataConnector().read(query, params, fetch);
  }

  public final LinkedList<Object[]> read(String connector, String query, Object[] clobs) throws PalioException {
    return ((SQLConnectable)instance.getConnector(connector)).read(query, clobs);
  }

  public final LinkedList<Object[]> read(String connector, String query, Object[] params, Object[] fetch) throws PalioException {
    return ((SQLConnectable)instance.getConnector(connector)).read(query, params, fetch);
  }

  public final LinkedList<Object[]> read(String query, Long start, Long limit, String name) throws PalioException {
    // A null start becomes LONG_ONE and a null limit becomes 0; how 0 is read is up to the
    // connector. The limit is narrowed to int, so a Long above the int range wraps.
    return instance.getDataConnector().read(query, start == null ? LONG_ONE : start, new Integer(limit == null ? 0 : limit.intValue()), name);
  }

  public final LinkedList<Object[]> read(String connector, String query, Long start, Long limit, String name) throws PalioException {
    return ((SQLConnectable)instance.getConnector(connector)).read(query, start == null ? LONG_ONE : start, new Integer(limit == null ? 0 : limit.intValue()), name);
  }

  public final LinkedList<Object[]> read(String query, Object[] clobs, Long start, Long limit, String name) throws PalioException {
    return instance.getDataConnector().read(query, clobs, start == null ? LONG_ONE : start, new Integer(limit == null ? 0 : limit.intValue()), name);
  }

  public final LinkedList<Object[]> read(String query, Object[] params, Object[] fetch, Long start, Long limit, String name) throws PalioException {
    return instance.getDataConnector().read(query, params, fetch, start == null ? LONG_ONE : start, new Integer(limit == null ? 0 : limit.intValue()), name);
  }

  public final LinkedList<Object[]> read(String connector, String query, Object[] clobs, Long start, Long limit, String name) throws PalioException {
    return ((SQLConnectable)instance.getConnector(connector)).read(query, clobs, start == null ? LONG_ONE : start, new Integer(limit == null ? 0 : limit.intValue()), name);
  }

  public final LinkedList<Object[]> read(String connector, String query, Object[] params, Object[] fetch, Long start, Long limit, String name) throws PalioException {
    return ((SQLConnectable)instance.getConnector(connector)).read(query, params, fetch, start == null ? LONG_ONE : start, new Integer(limit == null ? 0 : limit.intValue()), name);
  }

  public final void read(String query, String variable, PalioCode code) throws PalioException {
    // The connector takes the variable name before the query, the reverse of this method's
    // parameter order.
    instance.getDataConnector().read(variable, query, code);
  }

  public final void read(String connector, String query, String variable, PalioCode code) throws PalioException {
    ((SQLConnectable)instance.getConnector(connector)).read(variable, query, code);
  }

  /**
   * This variant and the ones after it pass the variable first, as above, with clobs or params and
   * fetch placed between the query and the code.
   */
  public void read(String query, String variable, Object[] clobs, PalioCode code) throws PalioException {
   instance.getDataConnector().read(variable, query, clobs, code);
  }

  public void read(String connector, String query, String variable, Object[] clobs, PalioCode code) throws PalioException {
   ((SQLConnectable)instance.getConnector(connector)).read(variable, query, clobs, code);
  }

  public void read(String query, String variable, Object[] params, Object[] fetch, PalioCode code) throws PalioException {
   instance.getDataConnector().read(variable, query, params, fetch, code);
  }

  public void read(String connector, String query, String variable, Object[] params, Object[] fetch, PalioCode code) throws PalioException {
   ((SQLConnectable)instance.getConnector(connector)).read(variable, query, params, fetch, code);
  }

  /**
   * The same start and limit defaults as in the list-returning reads apply before the block is run
   * by the connector.
   */
  public void read(String query, String variable, Long start, Long limit, PalioCode code) throws PalioException {
    instance.getDataConnector().read(variable, query, start == null ? LONG_ONE : start, new Integer(limit == null ? 0 : limit.intValue()), code);
  }

  public void read(String connector, String query, String variable, Long start, Long limit, PalioCode code) throws PalioException {
    ((SQLConnectable)instance.getConnector(connector)).read(variable, query, start == null ? LONG_ONE : start, new Integer(limit == null ? 0 : limit.intValue()), code);
  }

  public void read(String query, String variable, Object[] clobs, Long start, Long limit, PalioCode code) throws PalioException {
    instance.getDataConnector().read(variable, query, clobs, start == null ? LONG_ONE : start, new Integer(limit == null ? 0 : limit.intValue()), code);
  }

  public void read(String connector, String query, String variable, Object[] clobs, Long start, Long limit, PalioCode code) throws PalioException {
    ((SQLConnectable)instance.getConnector(connector)).read(variable, query, clobs, start == null ? LONG_ONE : start, new Integer(limit == null ? 0 : limit.intValue()), code);
  }

  /**
   * Closure variants pass the query first and let the connector call the closure; nothing is
   * returned.
   */
  public final void read(String query, Closure closure) throws PalioException {
    instance.getDataConnector().read(query, closure);
  }

  public final void read(String connector, String query, Closure closure) throws PalioException {
    ((SQLConnectable)instance.getConnector(connector)).read(query, closure);
  }

  public void read(String query, Object[] clobs, Closure closure) throws PalioException {
   instance.getDataConnector().read(query, clobs, closure);
  }

  public void read(String connector, String query, Object[] clobs, Closure closure) throws PalioException {
   ((SQLConnectable)instance.getConnector(connector)).read(query, clobs, closure);
  }

  public void read(String query, Object[] params, Object[] fetch, Closure closure) throws PalioException {
   instance.getDataConnector().read(query, params, fetch, closure);
  }

  public void read(String connector, String query, Object[] params, Object[] fetch, Closure closure) throws PalioException {
   ((SQLConnectable)instance.getConnector(connector)).read(query, params, fetch, closure);
  }

  /**
   * The same null-start and null-limit defaults, followed by the closure.
   */
  public void read(String query, Long start, Long limit, Closure closure) throws PalioException {
    instance.getDataConnector().read(query, start == null ? LONG_ONE : start, new Integer(limit == null ? 0 : limit.intValue()), closure);
  }

  public void read(String connector, String query, Long start, Long limit, Closure closure) throws PalioException {
    ((SQLConnectable)instance.getConnector(connector)).read(query, start == null ? LONG_ONE : start, new Integer(limit == null ? 0 : limit.intValue()), closure);
  }

  public void read(String query, Object[] clobs, Long start, Long limit, Closure closure) throws PalioException {
    instance.getDataConnector().read(query, clobs, start == null ? LONG_ONE : start, new Integer(limit == null ? 0 : limit.intValue()), closure);
  }

  public void read(String connector, String query, Object[] clobs, Long start, Long limit, Closure closure) throws PalioException {
    ((SQLConnectable)instance.getConnector(connector)).read(query, clobs, start == null ? LONG_ONE : start, new Integer(limit == null ? 0 : limit.intValue()), closure);
  }

// == ReadLine methods ============================================================================

  public final Object[] readLine(String query) throws PalioException {
    // Returns whatever row the connector's readLine gives. The exists methods treat null as "no
    // row".
    return instance.getDataConnector().readLine(query);
  }

  public final Object[] readLine(String query, Object[] clobs) throws PalioException {
    return instance.getDataConnector().readLine(query, clobs);
  }

  public final Object[] readLine(String query, Object[] params, Object[] fetch) throws PalioException {
    return instance.getDataConnector().readLine(query, params, fetch);
  }

  public final Object[] readLine(String connector, String query) throws PalioException {
    return ((SQLConnectable)instance.getConnector(connector)).readLine(query);
  }

  public final Object[] readLine(String connector, String query, Object[] clobs) throws PalioException {
    return ((SQLConnectable)instance.getConnector(connector)).readLine(query, clobs);
  }

  public final Object[] readLine(String connector, String query, Object[] params, Object[] fetch) throws PalioException {
    return ((SQLConnectable)instance.getConnector(connector)).readLine(query, params, fetch);
  }

// == Write methods ===============================================================================

  public final void write(String query) throws PalioException {
    // Writes go to the default data connector, or to a named one in the overloads that take a
    // connector name.
    instance.getDataConnector().write(query);
  }

  public final void write(String query, Object[] clobs) throws PalioException {
    instance.getDataConnector().write(query, clobs);
  }

  public final void write(String connector, String query) throws PalioException {
    ((SQLConnectable)instance.getConnector(connector)).write(query);
  }

  public final void write(String connector, String query, Object[] clobs) throws PalioException {
    ((SQLConnectable)instance.getConnector(connector)).write(query, clobs);
  }

  /**
   * The whole array of queries goes to the connector's array form of write.
   */
  public final void writeBatch(Object[] queries) throws PalioException {
    instance.getDataConnector().write(queries);
  }

  public final void writeBatch(String connector, Object[] queries) throws PalioException {
    ((SQLConnectable)instance.getConnector(connector)).write(queries);
  }

// == Write(LOB) methods ==========================================================================

  public final void writeClob(String query, String clob) throws PalioException {
    // Both writeClob and writeBlob call writeLob; the String or byte[] argument selects the
    // connector overload.
    instance.getDataConnector().writeLob(query, clob);
  }

  public final void writeClob(String query, Object[] params, String clob) throws PalioException {
    instance.getDataConnector().writeLob(query, params, clob);
  }

  public final void writeClob(String connector, String query, String clob) throws PalioException {
    ((SQLConnectable)instance.getConnector(connector)).writeLob(query, clob);
  }

  public final void writeClob(String connector, String query, Object[] params, String clob) throws PalioException {
    ((SQLConnectable)instance.getConnector(connector)).writeLob(query, params, clob);
  }

  public final void writeBlob(String query, byte[] blob) throws PalioException {
    instance.getDataConnector().writeLob(query, blob);
  }

  public final void writeBlob(String query, Object[] params, byte[] blob) throws PalioException {
    instance.getDataConnector().writeLob(query, params, blob);
  }

  public final void writeBlob(String connector, String query, byte[] blob) throws PalioException {
    ((SQLConnectable)instance.getConnector(connector)).writeLob(query, blob);
  }

  public final void writeBlob(String connector, String query, Object[] params, byte[] blob) throws PalioException {
    ((SQLConnectable)instance.getConnector(connector)).writeLob(query, params, blob);
  }

// == Execute methods =============================================================================

  public final Object[] execute(String query) throws PalioException {
    // Without parameters, null is passed for both params and fetch.
    return instance.getDataConnector().executePL_SQL(query, null, null);
  }

  public final Object[] execute(String connector, String query) throws PalioException {
    return ((SQLConnectable)instance.getConnector(connector)).executePL_SQL(query, null, null);
  }

  public final Object[] execute(String query, Object[] params, Object[] fetch) throws PalioException {
    return instance.getDataConnector().executePL_SQL(query, params, fetch);
  }

  public final Object[] execute(String connector, String query, Object[] params, Object[] fetch) throws PalioException {
    return ((SQLConnectable)instance.getConnector(connector)).executePL_SQL(query, params, fetch);
  }

  /**
   * Function calls take a single fetch String, not an array; without params, null is passed.
   */
  public final Object executeFunction(String query, String fetch) throws PalioException {
    return instance.getDataConnector().executeFunction(query, null, fetch);
  }

  public final Object executeFunction(String connector, String query, String fetch) throws PalioException {
    return ((SQLConnectable)instance.getConnector(connector)).executeFunction(query, null, fetch);
  }

  public final Object executeFunction(String query, Object[] params, String fetch) throws PalioException {
    return instance.getDataConnector().executeFunction(query, params, fetch);
  }

  public final Object executeFunction(String connector, String query, Object[] params, String fetch) throws PalioException {
    return ((SQLConnectable)instance.getConnector(connector)).executeFunction(query, params, fetch);
  }

  /**
   * This form passes nulls and ignores any result; use the params and fetch overload to get output
   * values.
   */
  public final void executeProcedure(String query) throws PalioException {
    instance.getDataConnector().executeProcedure(query, null, null);
  }

  public final void executeProcedure(String connector, String query) throws PalioException {
    ((SQLConnectable)instance.getConnector(connector)).executeProcedure(query, null, null);
  }

  public final Object[] executeProcedure(String query, Object[] params, Object[] fetch) throws PalioException {
    return instance.getDataConnector().executeProcedure(query, params, fetch);
  }

  public final Object[] executeProcedure(String connector, String query, Object[] params, Object[] fetch) throws PalioException {
    return ((SQLConnectable)instance.getConnector(connector)).executeProcedure(query, params, fetch);
  }

// == other methods ===============================================================================

  public Long getSequence(String query) throws PalioException {
    // Returns the Long produced by the connector for the given query.
    return instance.getDataConnector().getSequence(query);
  }

  public Long getSequence(String connector, String query) throws PalioException {
    return ((SQLConnectable)instance.getConnector(connector)).getSequence(query);
  }

  public Boolean exists(String query) throws PalioException {
    // True exactly when readLine returns a non-null row for the query.
    return readLine(query) == null ? Boolean.FALSE : Boolean.TRUE;
  }

  public Boolean exists(String query, Object[] clobs) throws PalioException {
    return readLine(query, clobs) == null ? Boolean.FALSE : Boolean.TRUE;
  }

  public Boolean exists(String connector, String query) throws PalioException {
    return readLine(connector, query) == null ? Boolean.FALSE : Boolean.TRUE;
  }

  public Boolean exists(String connector, String query, Object[] clobs) throws PalioException {
    return readLine(connector, query, clobs) == null ? Boolean.FALSE : Boolean.TRUE;
  }



// == Comparatory do sortowania ===================================================================

   private static final class AdvancedRowComparator implements Comparator {
    /**
     * Column positions converted from the script's Long values, used in order as sort keys.
     */
    private final int[] indexes;
    AdvancedRowComparator(Object[] o) {
      indexes = new int[o.length];
      for (int i = 0; i < indexes.length; i++) indexes[i] = ((Long)o[i]).intValue();
    }
    /**
     * nb is the position in indexes. Equal or both-null cells move on to the next index, and 0 is
     * returned once all are used. A null sorts before any value. For example, indexes {2,0}, rows
     * {1,x,"b"} and {2,y,"b"}: column 2 ties, and column 0 gives 1 before 2, a negative result.
     */
    private int compare(Object[] o1, Object[] o2, int nb) {
      int column = indexes[nb];
      if (o1[column] == null) {
        if (o2[column] == null) return ++nb < indexes.length ? compare(o1, o2, nb) : 0;
        return -1;
      }
      if (o2[column] == null) return 1;
      // Non-null cells must be Comparable and of types that compare with each other, or
      // ClassCastException is thrown.
      int cmp = ((Comparable)o1[column]).compareTo(o2[column]);
      return cmp == 0 ? (++nb < indexes.length ? compare(o1, o2, nb) : 0) : cmp;
    }
    public int compare(Object object1, Object object2) {
      return compare((Object[])object1, (Object[])object2, 0);
    }
  }

  private static final class SimpleRowComparator implements Comparator {
    /**
     * The single column position, narrowed from the script's Long.
     */
    private final int column;
    SimpleRowComparator(Long l) {
      column = l.intValue();
    }
    public int compare(Object object1, Object object2) {
      Object[] o1 = (Object[])object1;
      Object[] o2 = (Object[])object2;
      // Nulls sort first, and two nulls are equal; other cells use compareTo and must be of
      // comparable types.
      if (o1[column] == null) {
        if (o2[column] == null) return 0;
        return -1;
      }
      if (o2[column] == null) return 1;
      return ((Comparable)o1[column]).compareTo(o2[column]);
    }
  }

}
