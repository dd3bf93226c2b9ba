/*
 * Example caller: a subclass of BaseFacade that prints, for each extension-point name given as an
 * argument, the list the registry holds for it (null where none).
 */
import java.io.PrintStream;

import kd.bos.facade.base.BaseFacade;

public class ListFacades extends BaseFacade {

	public static void main(String[] args) throws Exception {
		PrintStream out = new PrintStream(System.out, true, "UTF-8");
		ListFacades facades = new ListFacades();
		for (String point : args) {
			out.println(point + ": " + facades.getRegisterClassByExpenPoint(point));
		}
	}
}
