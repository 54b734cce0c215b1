/*
 * Holds one reflective call: a target, a method and its arguments. invoke resolves the target and
 * arguments through the inherited prepareParam and prepareParams before calling the method. Errors
 * are handled according to a per-thread counter that enableTryHandling and disableTryHandling
 * move. While the counter is positive, failures propagate as PalioException. Otherwise they are
 * recorded on the Current object and written out as errors, and the call yields null; a
 * ReturnException is the exception and is rethrown.
 */
package palio.compiler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

import torn.util.Int;

public class MethodCaller 
extends ParamsContainer 
{

private final Object module;
private final Method method;
private final Object[] params;

public Method getMethod(){return method;}
public Object[] getParams(){return params;}
public Object getTarget(){return module;}

public MethodCaller(Object module, Method method, Object[] params){
  this.module = module;
  this.method = method;
  this.params = params;
}

public Class getReturnType() {return method.getReturnType();}

/**
* Handling Try
*/

private static final ThreadLocal tryHeapCounter = new ThreadLocal();

/**
 * The counter is per thread and nests. After two nested enables it holds 2, and calls stay in try
 * mode until both matching disables have run.
 */
public static void enableTryHandling() {
  Int i = (Int) tryHeapCounter.get(); 
  if (i == null) {
    tryHeapCounter.set(new Int(1));
  } else i.value++;
}

/**
 * This must follow an enableTryHandling on the same thread, because the counter object is created
 * only there.
 */
public static void disableTryHandling() {
  ((Int) tryHeapCounter.get()).value--;
}

private static boolean isTryHandled() {
  Int i = (Int) tryHeapCounter.get(); 
  return (i != null && i.value > 0);
}

/**
* Invoking
*/

public Object invoke() throws PalioException{
 // In try mode nothing is written or recorded; every failure leaves as a PalioException for the
 // enclosing caller.
 if ( isTryHandled() ) {
  try{
    return method.invoke(prepareParam(module),prepareParams(params));
  } catch(InvocationTargetException ex){
    // The exception thrown inside the invoked method is unwrapped and handed to
    // PalioException.putException.
    throw PalioException.putException(ex.getTargetException());
  } catch(IllegalAccessException ex){
    throw new PalioException(ex);
  } catch(NullPointerException ex){
    // Method.invoke throws this when the target is null and the method is not static.
    throw new PalioException(ex);
  }                       
 }  
 // Outside try mode each failure is reported on the current output and execution carries on.
 try{
    return method.invoke(prepareParam(module),prepareParams(params));
  } catch(InvocationTargetException ex){
    Throwable t = ex.getTargetException();             
    // A Return command travels as this exception, so it is passed up unreported to
    // executeWithReturn.
    if (t instanceof ReturnException) {throw (ReturnException) t;}
    Current curr = Instance.getCurrent();
    curr.setLastException(t);
    curr.writeError(Messages.getLabel("Error.MethodException"),methodName(),null,null,t);
  } catch(IllegalArgumentException ex){
    Current curr = Instance.getCurrent();
    curr.setLastException(ex); 
    curr.writeError(Messages.getLabel("Error.WrongArgumentType"),methodName());
  } catch(Throwable t){     
    Current curr = Instance.getCurrent();
    curr.setLastException(t); 
    curr.writeStackTraceError(Messages.getLabel("Error.MethodException"),methodName(),null,null,t);           
  }   
  // After a reported error the result is null, so execute prints nothing for this call.
  return null;
}

/**
 * Builds the name used in error messages. A Module target gives its registered module name, any
 * other target gives its Class string, and a null target gives nothing before the dot.
 */
private String methodName(){
  StringBuffer buff = new StringBuffer();                 
  if (module instanceof Module){
      buff.append(ModuleManager.getNameForClass(module.getClass()));                  
  } else if (module != null){
      buff.append(module.getClass());                  
  }
  buff.append('.').append(getMethodName());                 
  return buff.toString();   
}

/**
 * Reports the methods condition and loop under the names if and for.
 */
private String getMethodName(){
   String methodName=method.getName();
   if (methodName.equals("condition")) {
     return "if";
   } else if (methodName.equals("loop")) {
     return "for";
   } else {
     return methodName;
   }
}

/**
 * Unlike methodName, this uses the target's class name and the raw method name, followed by the
 * argument list.
 */
public String toString(){
    StringBuffer buff = new StringBuffer(1024);
    buff.append("METHOD: ");
    if (module != null){
       buff.append(module.getClass().getName());
       buff.append(".");
    }
    buff.append(method.getName());
    buff.append("(");
    if (params != null){
       buff.append(Arrays.asList(params));
    }    
    buff.append(")");
    return buff.toString();
}

}
