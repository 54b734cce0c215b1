package palio.services.designer;

import java.util.Collections;

import palio.Instance;
import palio.PalioException;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Lets an admin set a designer's password: the request is {login, password}. The change is told
 * to the designer context, so the authorization cache forgets the old password.
 */
public class PalioAdminUsersServiceAgent implements ServiceAgent
{
	private final Instance instance;

	public PalioAdminUsersServiceAgent(Instance instance)
	{
		this.instance = instance;
	}

	public void handleCall(Object request, Call call) throws OmeaException
	{
		Object[] r = (Object[]) request;
		try
		{
			Object[] row = instance.getPalioConnector().readLine("select id from ds_users where login = ?", new Object[] {r[0]});
			if (row == null)
				throw new PalioException("No designer " + r[0]);
			instance.getPalioConnector().write("update ds_users set password = ? where id = ?", new Object[] {r[1], row[0]});
			DesignerServices.getPalioDesignerServer(instance).createExternalTransactionNotice(null,
					Collections.singleton(PalioMetaData.designerUsers().getObjectId(row[0])), null).confirmNoticeDelivered();
			call.say(CallParts.CONFIRMATION);
		}
		catch (PalioException e)
		{
			call.say(e);
		}
	}

	public void addNotificationListener(User user)
	{
	}

	public void removeNotificationListener(User user)
	{
	}
}
