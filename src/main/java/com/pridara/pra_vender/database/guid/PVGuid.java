package com.pridara.pra_vender.database.guid;

import com.pridara.pra_vender.Application.AppData;

import java.util.Random;

/**
 * Packs four parts into one 64-bit long, from the high bits down: device (4 bits), tabela (8),
 * chave (30), sequencia (22). mMaxLens[i] is the largest value that fits in mLens[i] bits, except
 * device: 7 uses only 3 of its 4 bits, so a valid GUID never sets the sign bit.
 */
public class PVGuid {
    /**
     * Upper bounds per part, in the same order as mLens. Each check only rejects values above the
     * bound; negative parts are rejected later in makeGuid.
     */
    int[] mMaxLens = {7,255,1073741823,4194303};
    /**
     * Bit widths per part. They add up to 64, so every bit of the long is used.
     */
    int[] mLens = {4,8,30,22};
    long mGuid;
    short mDevice;
    short mTabela;
    int mChave;
    int mSequencia;
    boolean mState;

    /********************* Construtores **************************/

    /**
     * Cria novo objeto sem valores atualmente definidos para as partes do GUID PraVender
     */
    public PVGuid(){
        // Until a GUID is built or parsed, the getters that check mState throw.
        mState = false;
    }

    public PVGuid(long guid){
        toPartes(guid);
    }

    /**
     * Sets only device and chave. The other parts are set to -1 and mState stays false. This is
     * the setup getGuid(tabela, sequencia) needs before it can build a GUID.
     */
    public PVGuid(short device, int chave){
        if(device > mMaxLens[0])
            throw new IllegalArgumentException("valor do device acima do maximo permitido");
        if(chave > mMaxLens[2])
            throw new IllegalArgumentException("valor da chave acima do maximo permitido");
        mDevice = device;
        mChave = chave;
        mGuid = -1;
        mTabela = -1;
        mSequencia = -1;
        mState = false;
    }

    public PVGuid(short device, short tabela, int chave, int sequencia)throws Exception{
        toGuid(device, tabela, chave, sequencia);
    }

    /************************ Funcoes **************************/
    private void makeGuid() throws IllegalArgumentException{
        // adiciona parte do dispositivo na Máscara PraVender do GUID
        if( mDevice < 0 || mTabela < 0 || mChave < 0 || mSequencia < 0) {
            mState = false;
            throw new IllegalArgumentException("makeGuid: Argumentos inválidos para crioar guid");
        }
        mGuid = mDevice;
        mGuid <<= mLens[1];
        // adiciona parte da tabela na Máscara PraVender do GUID
        mGuid += mTabela;
        mGuid <<= mLens[2];
        // adiciona parte da Chave de Aplicação na Máscara PraVender do GUID
        mGuid += mChave;
        mGuid <<= mLens[3];
        // adiciona parte do Sequencial na Máscara PraVender do GUID
        mGuid += mSequencia;
        mState = true;
    }

    /**
     * Cria o guid a partir das parte tabela e sequencial
     * device e chave devem ter sido definidos anteriormente
     * @param tabela id da tabela do BD conforme definida na aplicação
     * @param sequencia sequencia para a tabela do banco de dados
     */
    private void toGuid(short tabela, int sequencia) throws IllegalArgumentException{
        mState = false;
        if(tabela > mMaxLens[1])
            throw new IllegalArgumentException("valor da tabela acima do maximo permitido");
        if(sequencia > mMaxLens[3])
            throw new IllegalArgumentException("valor da sequencia acima do maximo permitido");
        mTabela = tabela;
        mSequencia = sequencia;
        makeGuid();
    }

    /**
     * Cria o guid a partir das 4 partes
     * @param device id do dispositivo
     * @param tabela id da tabela do BD conforme definida na aplicação
     * @param chave chave de amarração, caso necessário
     * @param sequencia sequencia para a tabela do banco de dados
     */
    private void toGuid(short device, short tabela, int chave, int sequencia) throws IllegalArgumentException{
        // mState is cleared first, so a rejected argument also invalidates any GUID held before.
        mState = false;

        if(device > mMaxLens[0])
            throw new IllegalArgumentException("valor do device acima do maximo permitido");
        if(tabela > mMaxLens[1])
            throw new IllegalArgumentException("valor da tabela acima do maximo permitido");
        if(chave > mMaxLens[2])
            throw new IllegalArgumentException("valor da chave acima do maximo permitido");
        if(sequencia > mMaxLens[3])
            throw new IllegalArgumentException("valor da sequencia acima do maximo permitido");

        mDevice = device;
        mTabela = tabela;
        mChave = chave;
        mSequencia = sequencia;
        makeGuid();
    }

    /**
     * Quebra um valor do GUID nas partes do mesmo e guarda em varfiaveis internas
     * @param guid identificador Global Unico valido conforme padrao Praevender
     */
    private void toPartes(long guid){
        mGuid = guid;

        mDevice = (short) (guid >> (mLens[1] + mLens[2] + mLens[3]));
        long aux = mDevice;
        aux <<= (mLens[1] + mLens[2] + mLens[3]);
        guid -= aux;

        mTabela =(short) (guid >> (mLens[2] + mLens[3]));
        aux = mTabela;
        aux <<= (mLens[2] + mLens[3]);
        guid -= aux;

        mChave = (int) (guid >> mLens[3]);
        aux = mChave;
        aux <<= mLens[3];
        guid -= aux;

        mSequencia = (int) guid;
        // Marks the object valid for any input value; no range check is done here.
        mState = true;
    }

    /********************* Setters *****************************/

    /**
     * Define o novo identificador do GUID e quebra nas diversas partes que o compoem
     * @param guid identificador Global Unico valido conforme padrao Praevender
     */
    public void setGuid(long guid){
        toPartes(guid);
    }

    /**
     * Define as diversas partes que compoem o identificador do GUID e compoem o GUID
     * As partes nao necessárias devem receber valor 0
     * @param device id do dispositivo
     * @param tabela id da tabela do BD conforme definida na aplicação
     * @param chave chave de amarração, caso necessário
     * @param sequencia sequencia para a tabela do banco de dados
     */
    public void setPartes(short device, short tabela, int chave, int sequencia)throws Exception{
        toGuid(device, tabela, chave, sequencia);
    }

    /********************* Getters *****************************/
    /**
     * Serve para obter o GUID no formato Praevender conforme as partes definidas
     * @return identificador Global Unico
     * @throws Exception Causada qdo as partes do GUID nao forem definidas anteriormente
     */
    public long getGuid() throws Exception{
        if(mState)
            return mGuid;
        throw new Exception("getGuid(): Objeto nao inicializado");
    }

    /**
     * Gera um GUID para a tabela com a chave do dispositivo e uma sequencia aleatoria
     * @return identificador Global Unico, ou -1 em caso de erro
     */
    public long getGuid(short tableId) throws Exception{
        Random seq = new Random();
        long l = -1;
        // Any failure, such as a device key above the chave bound or a table above 255, is
        // swallowed, and -1 is returned instead of throwing.
        try {
        	 setPartes((short) 0, tableId, (int) AppData.getDeviceKey(),
                     seq.nextInt(mMaxLens[3]+1));
        	 l = mGuid;
        } catch (Exception e){
        }
        return l;
	}

    /**
     * Serve para obter o GUID no formato Praevender conforme as partes definidas
     * device e chave devem ter sido definidos anteriormente
     * @return identificador Global Unico
     * @throws IllegalArgumentException Causada qdo as partes do GUID nao forem validas
     */
    public long getGuid(short tabela, int sequencia){
        toGuid(tabela,sequencia);
        return mGuid;

    }

    /**
     * Serve para obter o identificador do dispositivo conforme definido no GUID
     * @return dentificador do dispositivo se a máscara ja tiver sido definida anteriormente
     * @throws Exception Causada qdo as partes do GUID nao forem definidas anteriormente
     */
    public short getDevice() throws Exception{
        if(mState)
            return mDevice;
        throw new Exception("getDevice: Objeto nao inicializado");
    }

    /**
     * Serve para obter o identificador da tabela definida no GUID
     * @return dentificador da tabela se a máscara ja tiver sido definida anteriormente
     * @throws Exception Causada qdo as partes do GUID nao forem definidas anteriormente
     */
    public short getTabela() throws Exception{
        if(mState)
            return mTabela;
        throw new Exception("getTabela: Objeto nao inicializado");
    }

    /**
     * Serve para obter o identificador da chave de amarração definida no GUID
     * @return dentificador da chave de amarraçao se a máscara ja tiver sido definida anteriormente
     * @throws Exception Causada qdo as partes do GUID nao forem definidas anteriormente
     */
    public int getChave() throws Exception{
        if(mState)
            return mChave;
        throw new Exception("getChave: Objeto nao inicializado");
    }

    /**
     * Serve para obter o identificador da sequencia definida no GUID
     * @return identificador da sequencia se a máscara ja tiver sido definida anteriormente
     * @throws Exception Causada qdo as partes do GUID nao forem definidas anteriormente
     */
    public int getSequencia() throws Exception{
        if(mState)
            return mSequencia;
        throw new Exception("getSequencia: Objeto nao inicializado");
    }
}
