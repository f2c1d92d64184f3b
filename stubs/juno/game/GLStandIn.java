/*
 * Stand-in for the device's OpenGL ES context (GL10), which the host does not have: it draws
 * nothing and records each call with its arguments, so that a run can drive the renderer as the
 * GL thread would.
 */
package juno.game;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

public class GLStandIn implements InvocationHandler {

	/** Each call as "name [arguments]". */
	public final List<String> calls = new CopyOnWriteArrayList<String>();
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, this);

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		calls.add(method.getName() + " " + Arrays.toString(args));
		Class<?> type = method.getReturnType();
		if (type == boolean.class) return false;
		if (type == int.class) return 0;
		// glGetString gives null here, unlike a real GL context.
		return null;
	}
}
