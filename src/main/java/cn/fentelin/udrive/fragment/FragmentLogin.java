/*
 * Base for login screens: getServerEntity runs the subclass checks in order (input arguments,
 * server construction, duplicate check), re-enables input and returns null at the first failure,
 * and otherwise returns the prepared server. setLoggedInServer switches into account-switch mode.
 */
package cn.fentelin.udrive.fragment;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;
import cn.fentelin.unetworking.transport.model.server.CommonProtocolServer;

/**
 * Title:账号登录FragmentLogin.java
 * Description:账号登录基类
 */
public abstract class FragmentLogin extends Fragment
{
	protected CommonProtocolServer oldServer;
	protected boolean isSwitchAccount = false;

	protected abstract boolean checkArguments();

	protected abstract void initView();

	public abstract void setAddressAndProtocol(String address, int portter);
	
	public abstract void enableInput();
	
	public abstract void disableInput();

	protected abstract AbsRemoteServer prepareServer();

	protected abstract boolean checkServerNotAdded(AbsRemoteServer server);
	
	public AbsRemoteServer getServerEntity()
	{
		if (!checkArguments())
		{
			enableInput();
			return null;
		}
		AbsRemoteServer server = prepareServer();
		if (server == null)
		{
			Toast.makeText(getActivity(), "ERROR", Toast.LENGTH_SHORT).show();
			enableInput();
			return null;
		}
		if (!checkServerNotAdded(server))
		{
			enableInput();
			return null;
		}
		return server;
	}
	public void setLoggedInServer(AbsRemoteServer server)
	{
		// The cast throws ClassCastException unless the given server is a CommonProtocolServer.
		oldServer = (CommonProtocolServer) server;
		isSwitchAccount = true;
	}
}
