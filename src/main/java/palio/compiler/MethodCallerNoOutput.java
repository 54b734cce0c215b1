/*
 * A MethodCaller whose non-null result execute does not print.
 */
package palio.compiler;

import java.lang.reflect.Method;

public class MethodCallerNoOutput 
extends MethodCaller 
{

public MethodCallerNoOutput(Object module, Method method, Object[] params){ 
  super(module, method, params);
}

}
