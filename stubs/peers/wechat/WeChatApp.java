package wechat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.Shadows;

import java.lang.reflect.Field;

/**
 * Stands in for the WeChat app on the phone: installed as com.tencent.mm (with the signature the
 * WeChat SDK looks for), it answers a SendAuth.Req that the SDK sent it with a login code from the
 * WeChat server, sent back to the asking app's wxapi.WXEntryActivity.
 */
public class WeChatApp {
    private final WeChatServer server;

    public WeChatApp(WeChatServer server) {
        this.server = server;
    }

    public static void install(Context context) throws ReflectiveOperationException {
        Field field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        field.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[] {new Signature((String) field.get(null))};
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Answers the request intent the SDK started; the reply is started as an activity intent. */
    public void answer(Context context, Intent request) {
        Bundle extras = request.getExtras();
        SendAuth.Req req = new SendAuth.Req(extras);
        String appId = Uri.parse(request.getStringExtra("_mmessage_content")).getQueryParameter("appid");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.transaction = req.transaction;
        resp.state = req.state;
        // In this stub the reply is always ERR_OK, with no confirmation screen. The real WeChat
        // app lets the user approve or back out, which can answer ERR_USER_CANCEL or
        // ERR_AUTH_DENIED instead.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = server.issueCode(appId);
        Bundle reply = new Bundle();
        resp.toBundle(reply);
        reply.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = request.getStringExtra("_mmessage_appPackage");
        args.content = "weixin://sendresp?appid=" + appId;
        args.bundle = reply;
        MMessageActV2.send(context, args);
    }
}
