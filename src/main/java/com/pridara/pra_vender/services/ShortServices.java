/*
 * Runs one HTTP exchange per incoming Intent on the IntentService worker thread and broadcasts
 * problems back. Extras give the broadcast action ("broad"), the "url", the "metodo" (default
 * "Post"), the "tipo" and the body "upstr"; a missing required extra throws RuntimeException.
 * Publica sends results as an Intent with that action and a "msg" extra.
 */
package com.pridara.pra_vender.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class ShortServices extends IntentService {

    private String retorno = "";
    private String tag = "BemVendi ShortServices";

    public ShortServices() {
        super("ShortServices");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Kept in a field because it is the action every later broadcast uses.
        retorno = workIntent.getStringExtra("broad");
        if(retorno == null) throw new RuntimeException("ShortServices - conteúdo broad do Intent de entrada nulo");

        String url = workIntent.getStringExtra("url");
        if(url == null) throw new RuntimeException("ShortServices - conteúdo url do Intent de entrada nulo");

        String metodo = workIntent.getStringExtra("metodo");
        if(metodo == null) metodo = "Post";

        if(!metodo.equals("Get") && !metodo.equals("Post") && !metodo.equals("Put") && !metodo.equals("Delete"))
            throw new RuntimeException("ShortServices - conteúdo metodo do intent de entrada invalido");


        String tipo = workIntent.getStringExtra("tipo");
        if(tipo == null) throw new RuntimeException("ShortServices - conteúdo tipo do Intent de entrada nulo");

        String upstr = workIntent.getStringExtra("upstr");
        // Only "send" requires a body; for other types a missing one becomes an empty string.
        if(upstr == null)
            if(tipo.equals("send")) throw new RuntimeException("ShortServices - upstr nulo com tipo send");
            else upstr = "";


        RequestHttp rhttp = new RequestHttp();
        switch (tipo) {
            case "send": {
                String res = rhttp.request(url,metodo,upstr);
                // "send" broadcasts only on failure; a success produces no broadcast.
                if(!res.equals("OK")) Publica(retorno,res);
            }
            break;

            case "trans": {
                String res = rhttp.request(url,metodo,upstr);
                if(res.equals("OK"))
                {
                    // The text is published only when it is null or contains "Exception:" or
                    // "Warning:", which covers getResponse's own error strings; an ordinary
                    // response body produces no broadcast.
                    String stdown = rhttp.getResponse();
                    if(stdown == null)
                        Publica(retorno,"Warning: nada retornou do host");
                    else
                    if(stdown.contains("Exception:")) Publica(retorno,stdown);
                    else
                    if(stdown.contains("Warning:")) Publica(retorno,stdown);
                }
                else Publica(retorno,res);
            }
            break;

            default:
                throw new RuntimeException("ShortServices - tipo de operação desconhecida");
        }
    }

    void Publica(String receiver, String msg) {
        Log.i(tag, "Publica em " + receiver);
        Intent intent = new Intent(receiver);
        intent.putExtra("msg",msg);
        sendBroadcast(intent);
    }
}
