/*
 * Answers a compile-check request with the error messages found. handleCall installs a Current
 * whose ErrorFormatter appends to a local list, and sets it as the thread's Current. It then
 * compiles either one submitted source or every object of the instance, resets the thread's
 * Current in a finally, and replies with the list as a String[].
 */
package palio.services.designer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.Logger;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.compiler.PalioCompiler;
import palio.compiler.parser.Language;
import palio.pelements.PObject;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class PalioCompilerServiceAgent implements ServiceAgent {
  private final Instance instance;

  public PalioCompilerServiceAgent(Instance instance) {
    this.instance = instance;
  }

  public void addNotificationListener(User user) {
  }

  public void removeNotificationListener(User user) {
  }

  /**
   * Returns only the message, which may be null; a null entry then goes into the reply.
   */
  private String printToString(Throwable e) {
    return e.getMessage();
  }

  public void handleCall(Object request, Call call) throws OmeaException {
    // Filled both by the ErrorFormatter during Palio compiles and by the Groovy checks.
    final ArrayList errors = new ArrayList(1);
    try {
      // Get Current
      Current cur = new Current(instance, new ErrorFormatter(){
        public void writeError(PrintWriter writer, String description,
                               Object info){
          // Description and info are joined with no separator.
          if (info != null) {
            errors.add(description + info);
          }
          else{
            errors.add(description);
          }
        }
      });
      // Output written during compilation goes to a StringWriter that is never read.
      cur.setWriter(new PrintWriter(new StringWriter()));
      Instance.setCurrent(cur);
      try {
        // Compile the requested source, or all objects when no request is given
        if (request != null) {
          // The request must be an Object[] of a Long language type, the code and the source.
          // Other shapes fail a cast and end in the Throwable handler. Language types other than
          // Palio and Groovy compile nothing.
          Object[] args = (Object[]) request;
          long type = (Long) args[0];
          String code = (String) args[1];
          String src = (String) args[2];
          if (type == PObject.LANGUAGE_PALIO) {
            PalioCompiler.compileTag(src, true);
            // The returned types are discarded; the call only clears them so they do not carry
            // into the next compile.
            Language.getAndClearLocalTypes();
          }
          else if(type == PObject.LANGUAGE_GROOVY) {
            Exception ex = instance.getGroovyEngine().getCompilationError(code, src);
            if (ex != null) {
              errors.add(printToString(ex.getCause() != null ? ex.getCause() : ex));
            }
          }
        }
        else {
          PObject[] objects = instance.getPalioConnector().getAllObjects();
          long type;
          String code;
          String src;
          for (int i = 0; i < objects.length; i++) {
            type = objects[i].getLanguageTypeId();
            code = objects[i].getCode();
            src = objects[i].getTag();
            if (type == PObject.LANGUAGE_PALIO) {
              // Only the bulk path sets an object execution context before compiling.
              cur.setObjectExecutionContext(new ObjectExecutionContext(objects[i], null));
              PalioCompiler.compileTag(src, true);
              Language.getAndClearLocalTypes();
            }
            else if(type == PObject.LANGUAGE_GROOVY) {
              Exception ex = instance.getGroovyEngine().getCompilationError(code, src);
              if (ex != null) {
                errors.add(printToString(ex.getCause() != null ? ex.getCause() : ex));
              }
            }
          }
        }
      }
      finally {
        Instance.setCurrent(null);
      }
    }
    catch(PalioException e) {
      // A PalioException becomes the reply in place of the error list.
      call.say(e);
      return;
    }
    catch(Throwable e) {
      // Other failures are only logged, and this method sends no reply.
      Logger.error(instance, "Cannot execute object", e);
      return;
    }
    // An empty array means no errors were found.
    call.say(errors.toArray(new String[errors.size()]));
  }

}
