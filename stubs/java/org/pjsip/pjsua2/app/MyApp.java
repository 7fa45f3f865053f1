// Stand-in for pjsua2's sample-app MyApp (native SIP stack's Java sample): owns the endpoint and the accounts.
package org.pjsip.pjsua2.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Endpoint;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

public class MyApp {
    public static Endpoint ep;
    public static MyAppObserver observer;
    public ArrayList<MyAccount> accList = new ArrayList<MyAccount>();
    private String appDir;

    public void init(MyAppObserver obs, String appDir) {
        observer = obs;
        this.appDir = appDir;
        // Only the endpoint is created here, while the sample app's init also creates and starts
        // the library and its transports.
        ep = new Endpoint();
    }

    /** The account is listed before it registers, so a saved config already holds it. */
    public MyAccount addAcc(AccountConfig cfg) {
        MyAccount acc = new MyAccount(cfg);
        accList.add(acc);
        acc.create(cfg);
        return acc;
    }

    public void handleNetworkChange() {
        ep.handleIpChange();
    }

    /** Writes the accounts' ids, registrars and proxies to pjsua2.json in the app directory. */
    public void saveConfigFile() {
        try {
            JSONArray accounts = new JSONArray();
            for (MyAccount acc : accList) {
                JSONObject account = new JSONObject();
                account.put("idUri", acc.cfg.getIdUri());
                account.put("registrarUri", acc.cfg.getRegConfig().getRegistrarUri());
                account.put("proxies", new JSONArray(acc.cfg.getSipConfig().getProxies()));
                accounts.put(account);
            }
            Writer writer = new FileWriter(new File(appDir, "pjsua2.json"));
            try {
                // Only three fields per account are saved here, unlike the sample app, which
                // writes the full endpoint and account config.
                writer.write(new JSONObject().put("accounts", accounts).toString());
            } finally {
                writer.close();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
