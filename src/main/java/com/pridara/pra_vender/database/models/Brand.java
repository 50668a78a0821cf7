/*
 * Holds a brand's name and code as a serializable model and maps the name to a drawable resource
 * for its logo. Both name-based methods compare exact strings, so letter case, accents and spacing
 * all matter. Any name without a case gets the generic drawable.
 */
package com.pridara.pra_vender.database.models;

import com.pridara.pra_vender.R;

import java.io.Serializable;

public class Brand implements Serializable {
    private String name;
    private String code;

    public String getName() {
        return name;
    }

    /**
     * Only one exact spelling is swapped for its short form, which is one of the spellings
     * getImageResourceId also accepts. Every other name is returned unchanged. A null name throws
     * here, because equals is called on it.
     */
    public String getNameMKSpecial(){
        String brandName;
        if(name.equals("Mary Kay"))
            brandName = "MK";
        else
            brandName = name;
        return brandName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Several spellings of one brand share a drawable by falling through to one assignment. Any
     * unlisted name, including a listed one in a different case, falls to the default drawable.
     * Switching on a String throws if getName() returns null.
     */
    public int getImageResourceId() {

        int imagem;
        switch (getName()) {

            case "Natura":
                imagem = R.drawable.natura;
                break;
            case "O Boticário":
            case "Boticario":
            case "Boticário":
            case "O Boticario":
                imagem = R.drawable.boticario;
                break;
            case "Avon":
                imagem = R.drawable.avon;
                break;
            case "Demillus":
                imagem = R.drawable.demillus;
                break;
            case "Jequiti":
                imagem = R.drawable.jequiti;
                break;
            case "MaryKay":
            case "MK":
            case "Mary Kay":
                imagem = R.drawable.marykay;
                break;
            case "Tupperware":
                imagem = R.drawable.tupperware;
                break;
            case "Herbalife":
                imagem = R.drawable.herbalife;
                break;
            case "Eudora":
                imagem = R.drawable.eudora;
                break;
            case "Jafra":
                imagem = R.drawable.jafra;
                break;
            case "Up":
            case "Up!":
            case "UP":
            case "UP!":
                imagem = R.drawable.up;
                break;
            case "A SOS":
            case "a sos":
            case "A SÓS":
            case "a sós":
            case "A Sós":
            case "A Sos":
                imagem = R.drawable.asos;
                break;
            case "Ocean Drop":
                imagem = R.drawable.oceandrop;
                break;
            default:
                imagem = R.drawable.outros;

        }
        return imagem;
    }
}
