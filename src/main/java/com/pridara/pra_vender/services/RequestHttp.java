/*
 * Runs one HTTP request per call through a client owned by the instance and reports outcomes as
 * text instead of exceptions. request sends a GET, PUT, POST or DELETE and keeps the response in a
 * field. getResponse must follow a successful request to read that response's body. While reading,
 * inputToString writes progress into servicesAid's static state and curpct, which
 * servicesAid.getPct turns into an overall percentage.
 */
package com.pridara.pra_vender.services;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class RequestHttp {

    HttpClient client = new DefaultHttpClient();
    HttpResponse resp = null;

    /**
     * Method names match case-sensitively, so "Get" works but "GET" reaches the default error. The
     * result is "OK" on success, otherwise an "Erro:" message or the current step label followed
     * by the exception message.
     */
    public String request(String url, String method, String bdy) {

        // Each step overwrites this label before it runs, so a caught exception names the failing
        // step, e.g. "Exception: Obtendo resposta do Service" plus the I/O message when execute
        // fails.
        String stt = null;
        try {

            switch (method) {
                case "Get": {
                    stt = "Exception: setando URL metodo GET";
                    HttpGet hurig = new HttpGet(url);

                    stt = "Exception: Obtendo resposta do Service";
                    resp = client.execute(hurig);
                }
                break;

                case "Put": {
                    stt = "Exception: setando URL metodo Put";
                    HttpPut huriu = new HttpPut(url);
                    // With a null body no entity or content type is set, and the request goes out
                    // empty.
                    if (bdy != null) {
                        stt = "Exception: atribuindo corpo a requisicao";
                        huriu.setEntity(new StringEntity(bdy));

                        stt = "Exception: Setando content-type";
                        huriu.setHeader("Content-type", "application/json");
                    }

                    stt = "Exception: Obtendo resposta do Service";
                    resp = client.execute(huriu);
                }
                break;

                case "Post": {
                    stt = "Exception: setando URL metodo Post";
                    HttpPost hurip = new HttpPost(url);
                    if (bdy != null) {
                        stt = "Exception: atribuindo corpo a requisicao";
                        hurip.setEntity(new StringEntity(bdy));

                        stt = "Exception: Setando content-type";
                        hurip.setHeader("Content-type", "application/json");
                    }

                    stt = "Exception: Obtendo resposta do Service";
                    resp = client.execute(hurip);

                    // Only POST checks the status: any code of 299 or above, e.g. 404, returns
                    // "Erro: Status 404 recebido do servidor" instead of "OK"; the other methods
                    // report "OK" for any status.
                    int status = resp.getStatusLine().getStatusCode();
                    if(status >= 299) return "Erro: Status "+status+" recebido do servidor";
                }
                break;


                case "Delete": {
                    stt = "Exception: setando URL metodo Delete";
                    HttpDelete hurid = new HttpDelete(url);

                    stt = "Exception: Obtendo resposta do Service";
                    resp = client.execute(hurid);
                }
                break;

                default:
                    return "Erro: Metodo invalido";
            }
        } catch(IOException e) {
            stt=stt+e.getMessage();
            return stt;
        } catch(Exception e) {
            stt=stt+e.getMessage();
            return stt;
        }

        return "OK";
    }

    /**
     * Before any successful request resp is null; the NullPointerException is caught and returned
     * as "Exception: Obtendo entidade retornada" plus its message. Callers tell errors from a body
     * by the "Exception:" or "Warning:" prefix.
     */
    public String getResponse () {

        String stt=null;
        String retorno=null;

        try {
            stt = "Exception: Obtendo entidade retornada";
            HttpEntity enty = resp.getEntity();

            if (enty != null) {
                stt = "Exception: Obtendo tamanho total da mensagem";
                long tatot = enty.getContentLength();

                stt = "Exception: Obtendo conteudo do Service";
                InputStream strm = enty.getContent();

                stt = "Exception: Convertendo para string";
                retorno  = inputToString(strm,tatot, "UTF-8").toString();
            }
            else {
                return "Warning: nada retornou do host";
            }
        } catch(IOException e) {
            return stt+e.getMessage();
        } catch(Exception e) {
            return stt+e.getMessage();
        }
        return retorno;
    }

    /**
     * Reads an InputStream into a StringBuilder, updating the sync progress.
     */
    private StringBuilder inputToString(InputStream stream,long tatot, String charsetName) throws Exception {
        long tam = 0;
        BufferedReader r = new BufferedReader(new InputStreamReader(stream));
        StringBuilder tot = new StringBuilder();
        try {
        while (true) {
            // readLine drops line terminators, so the lines are joined without newlines and tam
            // counts only the characters kept.
            String line = r.readLine();
            if (line == null) break;
            tot.append(line);

            tam += line.length();
            // Example: with tatot 400, after 100 characters pct is 25 and curpct becomes 25, which
            // getPct in state rhttp turns into 30 + 25*20/100 = 35.
            if(tam == tatot)
            {
                servicesAid.state = servicesAid.sincroState.rhttp;
                servicesAid.curpct = 100;
            }
            else
            {
                // getContentLength returns -1 when the length is unknown (or 0): pct then stays 0.
                long pct = tatot > 0 ? (tam * 100) / tatot : 0;
                servicesAid.state = servicesAid.sincroState.rhttp;
                servicesAid.curpct = (int)pct;
            }

        }
        } finally {
        // Closed in finally so the stream is released even when reading throws.
        stream.close();
        }
        return tot;
    }
}
