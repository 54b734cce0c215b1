/*
 * Runs compiled code held as a LinkedList. Each element is either a caller that is run, with its
 * non-null result printed to the current writer, a nested list or PalioCode that is run
 * recursively, or anything else, which is printed as it is. tryExecute runs a list with try
 * handling enabled on the thread. executeWithReturn turns a Return into a value, and
 * executeToBuffer captures the output as a string by swapping the Current writer. compileTag
 * parses source text into such a list after resetting the parser's shared state.
 */
package palio.compiler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.LinkedList;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.compiler.parser.Language;

public final class PalioCompiler 
{

/**
* Execute all lines of a Module designed in Palio Language.
*/
public final static void tryExecute(LinkedList code) throws PalioException {
 // Enabling before the try block pairs this call with the disable in the finally block, even when
 // execute throws.
 MethodCaller.enableTryHandling();        
 try {
  execute(code);
 } finally {                 
  MethodCaller.disableTryHandling();
 }
}

public static String executeToBuffer(LinkedList code) throws PalioException {
 StringWriter sw = new StringWriter();
 PrintWriter stringBuffer = new PrintWriter(sw);
 Current curr = Instance.getCurrent();
 PrintWriter writer = curr.getWriter();
 // The original writer is restored in the finally block, so output after an exception does not
 // stay captured in the buffer.
 curr.setWriter(stringBuffer);
 try {
  // A Return command ends the block here instead of escaping to the caller; its value is discarded
  // and only the printed text is returned.
  executeWithReturn(code);
 } finally {                 
  curr.setWriter(writer);
 }
 stringBuffer.flush();
 stringBuffer.close();
 return sw.toString();
}

/**
* Execute all lines of a Module designed in Palio Language.
* Return value, which was returned by Return command.
*/
public final static Object executeWithReturn(LinkedList code) throws PalioException {
  try {
   execute(code);
  } catch(ReturnException ex){
   // The value carried by the first Return reached, even from inside a nested list, stops the
   // whole list.
   return ex.getReturnedValue();
  }
  // This is reached when the code ends without any Return.
  return null;
}

/**
* Execute all lines of a Module designed in Palio Language.
*/
public final static void execute(LinkedList code) throws PalioException {
       // The writer is read once per list. When it is null, calls still run, but neither results
       // nor literals are printed.
       PrintWriter printWriter = Instance.getCurrent().getWriter();
       Object value = null;
       for(Object obj : code) {
         if (obj instanceof MethodCaller){
                    value = ((MethodCaller)obj).invoke();
                    if ((value != null) && (printWriter != null) 
                      && !(obj instanceof MethodCallerNoOutput)) {
                      printValue(printWriter, value);
                    }
         } else if (obj instanceof PObjectByIdCaller){
                    value = ((PObjectByIdCaller)obj).execute();
                    if ((value != null) && (printWriter != null)) { 
                       printValue(printWriter, value);
                    }
         } else if (obj instanceof PObjectByCodeCaller) {
                          value = ((PObjectByCodeCaller)obj).execute();
                          if ((value != null) && (printWriter != null)) { 
                             printValue(printWriter, value);
                          }
                 } else if (obj instanceof LinkedList) {
                              execute( (LinkedList)obj);              
                        } else if (obj instanceof PalioCode) {                                       
                                  execute(((PalioCode) obj).code);              
                              } else if (printWriter != null) {                                       
                                           printWriter.print(obj);
                                        }                 
           }
}

/**
 * A Date is formatted with the instance's date format. An Object[] is printed recursively, so {1,
 * "a", {2, 3}} gives "[1 ; a ; [2 ; 3]]" and an empty array gives "[]". Primitive arrays are not
 * Object[] and fall through to print(Object).
 */
private final static void printValue(PrintWriter printWriter, Object value){
  if (value instanceof Date)  {
     Date date = (Date)value;
     printWriter.print(Instance.getCurrent().getInstance().getDateFormat().format(date));
  }  else if (value instanceof Object[]) {
     final Object[] array = (Object[]) value;
     printWriter.print('[');                              
     final int len = array.length;
     final int lastIndex = len - 1;
     for(int j=0;j<len;j++) {
        printValue(printWriter, array[j]);
        if (j != lastIndex) printWriter.print(" ; ");
     }
     printWriter.print(']');
  } else {
    printWriter.print(value);
  }
}

/**
* Compiles palio code into a LinkedList.
* Cached local types and imported modules are cleared first.
* @param code palio code to compile
*/
public static LinkedList compileTag(String code, boolean compression) throws PalioException {
  // Local types and imports are static parser state, so they are cleared first to keep an earlier
  // compile from affecting this one.
  Language.getAndClearLocalTypes();
  Language.clearImports();
  Language.setCompression(compression);
  // Parsing starts at position 0, and the result is cast to the LinkedList form that execute runs.
  return (LinkedList) (Language.htmlPalioLanguage.parseExecutable(code, 0, '\000').result);
}

}
