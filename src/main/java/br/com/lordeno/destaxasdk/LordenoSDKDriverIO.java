package br.com.lordeno.destaxasdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

class LordenoSDKDriverIO implements Runnable {

	/**
	 * Seconds to wait for a server reply when the message has no sdk_wait.
	 */
	private static final int kTimeoutPadraoRespostaVSPague = 15;
	/**
	 * Seconds to wait for the server after the app accepts a dynamic field request.
	 */
	private static final int kTimeoutEsperaColetaDinamica = 45;

	VSPagueMessageReceive          mVSPagueMensagemRecebida = new VSPagueMessageReceive();
	FrameBuffer                mPinpadMensagemRecebida = new FrameBuffer();

	private final List<String>  mVSPagueFilaRecepcao = new ArrayList<>();
	private final List<byte[]>  mVSPagueFilaEnvio    = new ArrayList<>();
	private final List<byte[]>  mPinpadFilaEnvio     = new ArrayList<>();


	/**
	 * Standard Bluetooth Serial Port Profile UUID.
	 */
	private static final UUID BTMODULEUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * 100 KiB (102400 bytes); a single read returns at most this many bytes.
	 */
	private final byte[] mVSPagueBufferRecepcao = new byte[ LordenoSDKConst.TAMANHO_BUFFER ];
	private final byte[] mPinpadBufferRecepcao = new byte[ LordenoSDKConst.TAMANHO_BUFFER ];

	enum RUNNING_STATE { IDLE, RUNNING, STOPPED };

	private int mCodigoStatus;
	private RUNNING_STATE mRunningState = RUNNING_STATE.IDLE;
	private final LordenoSDK mTransactionListener ;
	private int mContadorRecebidos = 0;
	private int mTimeoutRecepcao = 0;
	private boolean mUsarPinpad = true;
	private PinPad mPinpad;
	private String mSequencialColeta = "0";
	private final String mVSPagueEndereco;
	private final int mVSPaguePorta;
	private final Context mContext ;
	private LordenoSDKSocketIO mSocketIO = null;

	private Thread mThreadSocketIO;

	protected LordenoSDKDriverIO(Object aCaller, Context aContext, String aVSPagueEndereco, int aVSPaguePort, PinPad aPinpad){
		// A null aCaller fails the instanceof test, and aCaller.toString() then throws
		// NullPointerException.
		if ( aCaller instanceof LordenoSDKTransactionListener){
			mTransactionListener = (LordenoSDK)aCaller;
			mContext = aContext;
			mVSPagueEndereco = aVSPagueEndereco;
			mVSPaguePorta  = aVSPaguePort;
			mPinpad = aPinpad;
		}
		else
			throw new RuntimeException(aCaller.toString()+ " must implement LordenoSDKTransactionListener");
	}

	/**
	 * Converte os bytes recebidos em texto, passando pela representacao hexadecimal
	 * @param bytes - Array de bytes a converter
	 * @return O texto correspondente aos bytes
	 */
	private static String byteArrayToHex(byte[] bytes) {
		StringBuilder mStringBuilder = new StringBuilder(bytes.length * 2);
        for (byte aByte : bytes)
            mStringBuilder.append (String.format ("%02x", aByte));

        // The hex round trip returns the bytes as a default-charset string. BigInteger drops
        // leading zero bytes, so {0x00,0x41} becomes "0041", then {0x41}, then "A". An empty array
        // gives an empty hex string, which BigInteger rejects with NumberFormatException.
        return new String(decodeHexString(mStringBuilder.toString()));
    }

	/**
	 * Converte uma sequencia de bytes em hexadecimal para um array de bytes
	 * @param hexString - A sequencia de bytes em hexadecimal
	 * @return Array de bytes correspondente
	 */
	private static byte[] decodeHexString(String hexString) {
    	byte[] byteArray = new BigInteger(hexString, 16).toByteArray();

		// Remove o byte de sinal adicionado pelo BigInteger
		if (byteArray[0] == 0) {
				byte[] output = new byte[byteArray.length - 1];
				System.arraycopy(byteArray, 1, output, 0, output.length);

				return output;
	    	}

    	return byteArray;
	}

	/**
	 * Formata um pacote como texto legivel, ignorando o primeiro e os tres ultimos bytes
	 * @param bytes - Array de bytes do pacote
	 * @return Texto formatado
	 */
	private static String byteArrayToStringPP(byte[] bytes) {
		int mPosicaoBuffer = 0;
		StringBuilder mStringBuilder = new StringBuilder(bytes.length * 4);
		for (byte aByte : bytes) {
			// Skips byte 0 and the last three bytes. Bytes 1 to 3 are printed as characters, and
			// later bytes as printable ASCII or <XX>. Since a byte is below 0x80 whenever it is
			// non-negative, only the 0x20 check matters there.
			if (mPosicaoBuffer < (bytes.length - 3)) {
				if (mPosicaoBuffer > 3) {
					if (aByte >= 0x20 && aByte < 0x80)
						mStringBuilder.append(String.format("%c", aByte));
					else
						mStringBuilder.append(String.format("<%02X>", aByte));
				} else if (mPosicaoBuffer > 0) {
					mStringBuilder.append(String.format("%c", aByte));
				}
			}
			mPosicaoBuffer++;
		}
	    return mStringBuilder.toString();

	}
	/**
	 * Informa o tempo de spera por mensagens do VSPague
	 * @param aTimeoutRecepcao - O tempo de espera em segundos
	 */
	private void setReceiveTimeout(int aTimeoutRecepcao)
	{   mTimeoutRecepcao = aTimeoutRecepcao;
	}

	/**
	 * Limpa o a quantidade de bytes recebidos
	 */
	private void clearReceivedCount()
	{   mContadorRecebidos = 0;
	}

	/**
	 * Recupera o valor de bytes recebidos
	 * @return O valor de bytes recebidos
	 */
	private int getReceivedCount()
	{
		return mContadorRecebidos;
	}

	protected void usePinpad(boolean aUsarPinpad){mUsarPinpad = aUsarPinpad;}
	protected boolean usingPinpad(){return mUsarPinpad;}

	protected RUNNING_STATE getRunningState()   { return mRunningState;}
	protected int getCodigoStatus()   { return mCodigoStatus;}

	private void generateLog(String message)
	{
		Log.d("Mobile SDK", message );
	}

	public void stopProcessing() {
		mRunningState = RUNNING_STATE.STOPPED;
	}

	@SuppressLint("SuspiciousIndentation")
	@Override
	public void run() {

		generateLog("----------------------------");
		generateLog("Driver Start - Release: 1.5.0.150001");
		generateLog(String.format("Running on a %s device", Build.MODEL));

		try {
			/* SOCKET CONFIG
			* Configuracao do socket SSL a ser utilizado
			*/

			String host = (mVSPagueEndereco == null || mVSPagueEndereco.trim().isEmpty()) ? "" : mVSPagueEndereco;
			String protocol = LordenoSDKSocketIO.isTLS(host) ? "TLS" : "SSL" ;
			String msgLog = String.format("Connect: Host=%s - Port=%s, Protocol: %s",host , mVSPaguePorta, protocol);
			generateLog( msgLog );

			if( mPinpad == null)
			{   generateLog("Connect: Pinpad=Não definido");
			}
			else
			{   generateLog(String.format("Connect: Pinpad=%s - MAC=%s",mPinpad.getModel(), mPinpad.getMacAddress()));
			}


			mCodigoStatus = 0;

			mTransactionListener.onConfig();
			generateLog(String.format("OnInternetCheck: %s"	,"Ignored after version: 1.4.2.142009" ));

			/* SOCKET CONNECT
			 * Realiza até 3 conexoes, caso a primeira nao obtenha sucesso. Se a terceira tentativa falhar a transacao sera abortada.
			 */

			mTransactionListener.onProgress("CONECTANDO SERVIDOR");

			int tentativaConexao = 0;
			while(tentativaConexao < 3)
			{   tentativaConexao++;

				// Reset on every attempt, so only the last attempt's error code survives the three
				// tries.
				mCodigoStatus = 0;
				String mExceptionMessage = null;

			    try {
			        mTransactionListener.onProgress(String.format(Locale.getDefault(),"CONECTANDO SERVIDOR #%d", tentativaConexao));

					// Only a non-null blank address is rejected with -12. A null address still
					// goes to the socket constructor.
					if( this.mVSPagueEndereco != null && this.mVSPagueEndereco.trim().isEmpty())
					{   mCodigoStatus = LordenoSDKConst.kAbortServidorNaoDefinido;
						break;
					}


					mSocketIO = new LordenoSDKSocketIO( mContext, mVSPagueEndereco, mVSPaguePorta );

			        break;
			    } catch (SSLHandshakeException e) {
			        mExceptionMessage = e.getMessage();
			        mCodigoStatus = LordenoSDKConst.kAbortErroSSLHandshake;
			    } catch (CertificateException e) {
					mExceptionMessage = e.getMessage();
					mCodigoStatus = LordenoSDKConst.kAbortErroSSLCertificado;
				} catch (NoSuchAlgorithmException e) {
			        mExceptionMessage = e.getMessage();
					mCodigoStatus = LordenoSDKConst.kAbortErroSSLAlgoritmo;
				} catch (KeyStoreException e) {
			        mExceptionMessage = e.getMessage();
					mCodigoStatus = LordenoSDKConst.kAbortErroSSLKeyStore;
				} catch (KeyManagementException e) {
			        mExceptionMessage = e.getMessage();
					mCodigoStatus = LordenoSDKConst.kAbortErroSSLKeyManagement;
				} catch (UnknownHostException e) {
					mExceptionMessage = e.getMessage();
					mCodigoStatus = LordenoSDKConst.kAbortServidorNaoLocalizado;
				} catch (ConnectException e) {
					mExceptionMessage = e.getMessage();
					mCodigoStatus = LordenoSDKConst.kAbortExcecaoConexao;
				} catch (IOException e) {
					mExceptionMessage = e.getMessage();
					mCodigoStatus = LordenoSDKConst.kAbortExcecaoIO;
				}

				if( mExceptionMessage != null  )
			        generateLog( String.format("SSL Socket Connection Error, reason: %s", mExceptionMessage) );


			}

			// stopProcessing marks STOPPED so callers see a stop, but execution still falls
			// through to the close section below. A failure before RUNNING is reported once, by
			// the worker, which takes mCodigoStatus as its result.
			if( mCodigoStatus != 0 ) {
				stopProcessing();
			}

			if( mCodigoStatus == 0 ) {
				/* PINPAD INITIALIZE
				 * Realiza a conexao com o Pin-Pad Bluetooth, se definido ou necessario
				 */
				if (mUsarPinpad && mPinpad == null) {
					generateLog(String.format("Error pinpad, reason: %s (kAbortPinpadNaoDefinido)", LordenoSDKConst.kAbortPinpadNaoDefinido));
					mCodigoStatus = LordenoSDKConst.kAbortPinpadNaoDefinido;
				} else if (mUsarPinpad) {
					generateLog("CONECTANDO PINPAD");
					mTransactionListener.onProgress("CONECTANDO PINPAD");



					// Aguarda ate 10 segundos pela permissao de acesso ao pinpad
					int mWaitForPermission = 10;
					// Permission is checked once per second; after the tenth wait it is checked once
					// more, and only a permission still missing gives -19.
					while( mWaitForPermission>0 && ! mPinpad.hasPermission() ) {
						Thread.sleep(1000);
						mWaitForPermission -= 1;
					}

					if( mWaitForPermission <= 0 && ! mPinpad.hasPermission() ) {
						generateLog("SEM PERMISSÃO DE ACESSO O PINPAD");
						mCodigoStatus = LordenoSDKConst.kAbortPinpadNaoAutorizado;
						mTransactionListener.onProgress("SEM PERMISSÃO DE\n ACESSO O PINPAD");
					} else {


						mCodigoStatus = mPinpad.open(mContext);
					}
				}
			}
			// The socket thread starts only after both the server connection and the pinpad (if
			// used) succeed.
			if (mCodigoStatus == 0) {

				/* BEGIN
				 * Comeca a processar o socket e o pinpad, sempre deve estar sendo escutado pare receber dados
				 */

				mThreadSocketIO = new Thread(mSocketIO);
		        mThreadSocketIO.start();


		        mRunningState = RUNNING_STATE.RUNNING;

				mTransactionListener.onBegin();

				/* DRIVER */

				int ln_received_vspague;
				int ln_received_pinpad;
				int ln_index_buffer_vspague;
				int ln_index_buffer_pinpad;
			
				// Each pass moves at most one queued message to the server and one to the pinpad,
				// then sleeps 20 ms. A burst of queued messages drains one per pass.
				while (mRunningState == RUNNING_STATE.RUNNING) {

					synchronized(mVSPagueFilaEnvio) {
						if (!mVSPagueFilaEnvio.isEmpty()) {
							// Process the VSPague message
							byte[] b = mVSPagueFilaEnvio.remove(0);
							generateLog("DRtoVS: " + b.length + " bytes");

							mSocketIO.writeAndFlush(b);
						}
					}

					if (mSocketIO.available() != 0){

						// Lida com o recebimento de uma requisição
						ln_received_vspague = mSocketIO.read(mVSPagueBufferRecepcao);

						mContadorRecebidos += ln_received_vspague;

						// TRANSACTION RECEIVED
						// Analisa mensagem recebida
						for( ln_index_buffer_vspague = 0; ln_index_buffer_vspague<ln_received_vspague; ln_index_buffer_vspague++ )
						{
							// Result 2 marks a complete message for the pinpad and 4 a complete
							// message for the application. Other results leave the byte buffered
							// in the parser.
							switch( mVSPagueMensagemRecebida.append( mVSPagueBufferRecepcao[ ln_index_buffer_vspague ] ))
							{
								// Mensagem destinada ao pinpad
								case VSPagueMessageReceive.kPP:
									synchronized(mPinpadFilaEnvio) {
										byte[] b = mVSPagueMensagemRecebida.remove();
										generateLog("VStoDR: " + b.length + " bytes");
										mPinpadFilaEnvio.add(b);
									}
								break;
								// Mensagem destinada a automacao
								case VSPagueMessageReceive.kAC:
									synchronized(mVSPagueFilaRecepcao) {
										byte[] b = mVSPagueMensagemRecebida.remove();
										generateLog("VStoDR: " + b.length + " bytes");
										mVSPagueFilaRecepcao.add(new String(b,0, b.length));
									}
								break;
							}
						}
					}else {
						generateLog("VStoDR: no message received await next loop...");
					}


					synchronized(mPinpadFilaEnvio) {
						generateLog("TryDRtoPP: 0 ");
						// With the pinpad disabled, queued pinpad messages are neither sent nor
						// removed.
						if (mUsarPinpad) {
							if (!mPinpadFilaEnvio.isEmpty()) {
								generateLog("TryDRtoPP: accepted ");
								// Get and process the message for the pinpad
								byte[] b = mPinpadFilaEnvio.remove(0);
								generateLog("TryDRtoPP: " + b.length + " bytes");
								// Nao repassa ao pinpad mensagens iniciadas por ACK (0x06)
								if (b.length > 1 && b[0] != FrameBuffer.ACK) {
									String commandLog = b.length + " bytes";
									generateLog(String.format("DRtoPP: %s", commandLog));
									mPinpad.send( b, true);
								}

							}
						}
					}


					// mUsarPinpad is tested first because mPinpad may be null when the pinpad is
					// disabled.
					if (mUsarPinpad && mPinpad.available() != 0) {

						ln_received_pinpad = mPinpad.receive(mPinpadBufferRecepcao);
						for(ln_index_buffer_pinpad = 0; ln_index_buffer_pinpad < ln_received_pinpad; ln_index_buffer_pinpad++)
						{
							// Se recebido o final do pacote
							if(mPinpadMensagemRecebida.feed( mPinpadBufferRecepcao[ ln_index_buffer_pinpad ] ) == FrameBuffer.FSM_FRAME_OK)
							{
								synchronized(mVSPagueFilaEnvio) {
									byte[] b = mPinpadMensagemRecebida.takeBytes();
									String commandLog = b.length + " bytes";
									generateLog(String.format("PPtoDR: %s", commandLog));
									mVSPagueFilaEnvio.add(b);
								}
							}
						}
					}

					// An interrupt here is swallowed; only stopProcessing ends the loop.
					try {Thread.sleep(20);} catch (InterruptedException e) {e.printStackTrace();}
				}

			}
		}
		catch (SSLException e ) {
			e.printStackTrace();
			generateLog("SSLException: " + e.getMessage());
			mCodigoStatus = LordenoSDKConst.kAbortSSLException;
			mTransactionListener.onAbort(mCodigoStatus);
		}
		catch (IOException e ) {
			e.printStackTrace();
			generateLog("IOException: " + e.getMessage());
			mCodigoStatus = LordenoSDKConst.kAbortIOError;
			mTransactionListener.onAbort(mCodigoStatus);
		}
		catch (InterruptedException e ) {
			generateLog("InterruptedException: " + e.toString());
		}


		/* DESTROY
		 * Fecha a conexao com o pinpad e com o servidor
		 */

		if( mPinpad != null ) {
			generateLog("Close Pinpad");
			try {
				generateLog("Closing pinpad");
				mPinpad.close("");
			} catch (IOException e) {
				generateLog(String.format("Error on closing pinpad, reason: %s", e.getMessage()));
				e.printStackTrace();
			}
			mPinpad = null;
		}
		if( mSocketIO != null ) {
			generateLog("Close Socket");

			mSocketIO.finishIO();
			mSocketIO =null;
			mThreadSocketIO = null;

		}
		generateLog("Driver End");
		// IDLE after cleanup, so STOPPED only means a stop was requested and cleanup has not
		// finished.
		mRunningState = LordenoSDKDriverIO.RUNNING_STATE.IDLE;
	}
	
	protected String getSequencialColeta() {
		return mSequencialColeta;
	}

	protected void send(VSPagueClientMessage aSend) {
		synchronized(mVSPagueFilaEnvio) {
			generateLog("send: add msg in mVSPagueFilaEnvio list");
			// Called from the SDK thread; the queue lock keeps it consistent with the run loop.
			// Bytes use the default charset.
			mVSPagueFilaEnvio.add(aSend.toVSPagueString(true).getBytes());
		}
	}

	/* RECEIVE
	 * Aguarda uma reposta por N segundos, caso a mesma de sucesso, ou retorne NULL, devolve o objeto ao SDK
	 */
	protected VSPagueClientMessage receive() throws InterruptedException {

		VSPagueClientMessage mReceive = null;
		int mTimeoutSegundos = mTimeoutRecepcao;
		String mMensagemRecebida;

		// Returns null on timeout, when the driver status is non-zero, or at once if the timeout
		// is 0 or negative. Each outer pass lasts about one second: 10 polls of 100 ms.
		while( mCodigoStatus == 0 && mReceive == null && mTimeoutSegundos > 0 ) {
			clearReceivedCount();

			int mLoopCentesimos = 10;
			while( mLoopCentesimos > 0 ) {

				synchronized (mVSPagueFilaRecepcao) {
					if (!mVSPagueFilaRecepcao.isEmpty()) {
						mReceive = new VSPagueClientMessage();
						mMensagemRecebida = mVSPagueFilaRecepcao.remove(0);
						mReceive.setMessage(mMensagemRecebida);
						generateLog("Dequeue: " + mMensagemRecebida.length() + " chars");
						break;
					}
				}
				Thread.sleep(100);
				mLoopCentesimos--;
			}

			// The countdown restarts whenever the run thread counted any server bytes during the
			// last second. A server that sends partial data every second therefore never times
			// out. With timeout 15 and total silence, null comes back after about 15 seconds.
			if ( getReceivedCount() > 0 ) {
				mTimeoutSegundos = mTimeoutRecepcao;
			} else {
				generateLog("receive: 1 second passed without receiving nothing from server...");
				generateLog(String.format(Locale.getDefault(), "receive: VSPague not communicating, decrease timer %d", mTimeoutSegundos));
				mTimeoutSegundos --;
			}
		}

		return mReceive;
	}

	protected VSPagueClientMessage sendAndReceive(VSPagueClientMessage aSend) throws InterruptedException {
		VSPagueClientMessage mSend = aSend;
		// When the app handles collection itself, every reply is returned unprocessed.
		boolean mTratarColetaNoApp = aSend.hasKey("sdk_tratar_coleta") && (aSend.getValue("sdk_tratar_coleta", true).equals("app") );
		VSPagueClientMessage mReceive = null;
		char mSalvaCodigoRetorno = ' ';
		String mTagCodigoRetorno  = " ";
		String mVSPagueMensagemRetorno  = "" ;
		boolean mProcessandoColetaDinamica = false;
		String mCodigoRetornoColetaAutomacao = "-";

		int mTempoEsperaSegundos;

		// Caso a mensagem contenha a tag 'sdk_wait', o tempo de espera pela resposta vem dela.
		if( mSend.hasKey("sdk_wait") ) {
			// sdk_wait must be an integer number of seconds, otherwise parseInt throws
			// NumberFormatException.
			mTempoEsperaSegundos = Integer.parseInt(mSend.getValue("sdk_wait", true));
			generateLog(String.format(Locale.getDefault(), "Receive timeout from VSPAGUE: %d", mTempoEsperaSegundos));
		}
		else
		{   mTempoEsperaSegundos = kTimeoutPadraoRespostaVSPague;
			generateLog( String.format(Locale.getDefault(), "Receive timeout from CONSTANT: %d", kTimeoutPadraoRespostaVSPague));
		}

		setReceiveTimeout( mTempoEsperaSegundos );

		// Se a flag sdk_ignore_timeout informada deve-se ignorar timeout
		boolean mIgnorarTimeout = false;
		if( mSend.hasKey("sdk_ignore_timeout") )
			mIgnorarTimeout = (Integer.parseInt(mSend.getValue("sdk_ignore_timeout", true))>0);

		while(true) {
			// Realiza o envio da mensagem e aguarda uma resposta, se for uma coleta processada pelo SDK aguarda tambem pelo retorno da coleta

			if( mProcessandoColetaDinamica )
				generateLog("Aguardando coleta dinamica...");
			else if( mCodigoRetornoColetaAutomacao.equals("1") )
				generateLog( "Coleta sem necessidade de resposta...");
			else
			{   // Se a resposta anterior foi maior ou igual a 3 (Abortado pelo servidor)

				// This check runs on the pass after the reply was read, before anything is sent. A
				// reply with rc >= '3' therefore shows the server text and returns sdk_abortar
				// without sending again. Any character ordered above '3' also qualifies, not only
				// the digits 3 to 9.
				if( mSalvaCodigoRetorno >= '3')
				{   // Apresenta a mensagem retornada do servidor
					mTransactionListener.onProgress( mVSPagueMensagemRetorno );
					generateLog("Cancelado pelo servidor (rc >= 3)");
					mReceive = new VSPagueClientMessage();
					mReceive.setValue("sdk_abortar", "cancelamento da transação" );
					return mReceive;
				}
				// Se o retorno da automacao coleta for 9 (coleta cancelada pelo servidor)
				else if( mCodigoRetornoColetaAutomacao.equals("9") )
				{   generateLog("Coleta cancelada pelo servidor (rc=9)");
					mReceive = new VSPagueClientMessage();
					mReceive.setValue("sdk_abortar","cancelamento da coleta" );
					return mReceive;
				}
				// Envia o comando solicitado
				send(mSend);
				generateLog("Enqueue: " + mSend.toVSPagueString(false).length() + " chars");


			}
			// Aguarda uma resposta do VSPague
			mReceive = receive();

			mProcessandoColetaDinamica = false;

			// Caso o VSPague nao tenha respondido no tempo informado, aborta a transacao
			if ( mReceive == null) {
				// sdk_ignore_timeout > 0, or a driver error already reported, suppresses
				// onAbort(-9). The sdk_timeout marker is returned either way.
				if( !mIgnorarTimeout && (mCodigoStatus == 0) )
				{   generateLog("Abortando por timeout");
					mTransactionListener.onAbort( -9 );
				}
				mReceive = new VSPagueClientMessage();
				mReceive.setValue("sdk_timeout","sim");
				return mReceive;
			}

			// caso esteja tratando a coleta dinamica no aplicativo...
			if ( mTratarColetaNoApp ) {
				// Retorna a mensagem sem alterar os dados
				return mReceive;
			}

			//** SE FOR AUTOMACAO COLETA */
			if ( mReceive.hasKey("automacao_coleta_tipo")) {
				// Obtem o sequencial e a requisição de coleta do retorno do VSPague

				mSequencialColeta = mReceive.getValue("automacao_coleta_sequencial");

				// Cria o mapa de valores que sera enviado ao aplicativo
				HashMap<String, String> mTagsVSPague = new HashMap<>();

				// Preenche os dados necessarios para a coleta: tipo da coleta e palavra chave
				mTagsVSPague.put("automacao_coleta_tipo", mReceive.getValue("automacao_coleta_tipo") );
				mTagsVSPague.put("automacao_coleta_palavra_chave", mReceive.getValue("automacao_coleta_palavra_chave") );


				// Caso exista uma mensagem para coleta de dados, a adiciona ao mapa de dados
				if( mReceive.hasKey("automacao_coleta_mensagem") ){
					mTagsVSPague.put("automacao_coleta_mensagem", mReceive.getValue("automacao_coleta_mensagem"));
				}

				// Caso exista uma mascara para a coleta, a adiciona ao mapa de dados
				if( mReceive.hasKey("automacao_coleta_mascara") ){
					mTagsVSPague.put("automacao_coleta_mascara", mReceive.getValue("automacao_coleta_mascara"));
				}

				// Caso exista uma opcao na coleta, a adiciona ao mapa de dados
				if( mReceive.hasKey("automacao_coleta_opcao") ){
					mTagsVSPague.put("automacao_coleta_opcao", mReceive.getValue("automacao_coleta_opcao"));
				}

				if( mTransactionListener.onRequestDynamicField( mTagsVSPague ) ) {
					mProcessandoColetaDinamica = true;
					// The 45-second timeout stays in effect for every later receive in this call.
					// The next pass waits for the server without resending.
					setReceiveTimeout( kTimeoutEsperaColetaDinamica );
				}
				else
				{
					generateLog("Abortando por coleta dinâmica de campo");
					mTransactionListener.onProgress("OPERAÇÃO CANCELADA\n(PARÂMETROS INSUFICIENTES)");
					mReceive.setValue("sdk_abortar","coleta dinamica de campo" );
					break;
				}
			}
			else
			{   // LIMPA A MENSAGEM A SER RETORNADA
				// mSend is the caller's own aSend object, so clearing it empties the caller's
				// message. From here on it is refilled with only the sequencial and retorno fields
				// from this reply and resent as the answer to the server.
				mSend.clear();
				if( mReceive.hasKey("automacao_coleta_mensagem") ) {
					generateLog(String.format("kAutomacaoColetaMensagem coleta retorno: %s", mReceive.getValue("automacao_coleta_mensagem")));


					if( ! mReceive.hasKey("automacao_coleta_opcao")|| !(mReceive.getValue("automacao_coleta_opcao").equals("1"))) {
						if (mReceive.hasKey("automacao_coleta_mensagem_tipo")) {
							generateLog(String.format("kAutomacaoColetaMensagemTipo coleta retorno: %s", mReceive.getValue("automacao_coleta_mensagem_tipo")));
							mTransactionListener.onProgress(mReceive.getValue("automacao_coleta_mensagem"), mReceive.getValue("automacao_coleta_mensagem_tipo"));
						} else {
							mTransactionListener.onProgress(mReceive.getValue("automacao_coleta_mensagem"));
						}
					}

					// Caso a automacao de coleta retorno == 5 - Este comando eh obrigatoriamente precedido pela instrucao automacao_coleta_mensagem
					if( mReceive.hasKey("automacao_coleta_retorno") && mReceive.getValue("automacao_coleta_retorno").equals("5")) {
						generateLog(String.format("kAutomacaoColetaRetorno (inconsistencia de campo dinamico) coleta retorno: %s", mReceive.getValue("automacao_coleta_mensagem")));
						mTransactionListener.onDynamicFieldError(mReceive.getValue("automacao_coleta_mensagem"));
					}
				}

				// Repassa o sequencial e retorno da instrucao da automacao de coleta decorrente do pedido inicial ao servidor
				if( mReceive.hasKey("automacao_coleta_sequencial") ){
					String mAutomacaoColetaSequencial = mReceive.getValue("automacao_coleta_sequencial");
					generateLog(String.format("kAutomacaoColetaSequencial coleta retorno: %s", mAutomacaoColetaSequencial));
					mSend.setValue("automacao_coleta_sequencial", mAutomacaoColetaSequencial);
				}


				if( mReceive.hasKey("automacao_coleta_retorno") ){
					generateLog(String.format("Automacao coleta retorno: %s", mReceive.getValue("automacao_coleta_retorno")));
					mCodigoRetornoColetaAutomacao = mReceive.getValue("automacao_coleta_retorno");

					// A return code of 5 is reported back to the server as 0. Code 5 also raised
					// onDynamicFieldError above.
					if ( mCodigoRetornoColetaAutomacao.equals("5")) {
						// Este comando eh obrigatoriamente precedido pela instrucao automacao_coleta_mensagem, nesse caso sempre enviar o retorno com automacao_coleta_retorno = 0
						mSend.setValue("automacao_coleta_retorno", "0");
					} else {
						mSend.setValue("automacao_coleta_retorno", mCodigoRetornoColetaAutomacao);
					}
				} else {
					// A reply that is no collection clears the code of an earlier one, so a final
					// rc >= 3 after a "no answer needed" message (1) is still handled as an abort.
					mCodigoRetornoColetaAutomacao = "-";
				}

				// Repassa o sequencial e retorno da mensagem decorrente do pedido inicial ao servidor
				if( mReceive.hasKey("sequencial") ) {

					generateLog(String.format("kSequencial retorno: %s", mReceive.getValue("sequencial")));

					mSend.setValue("sequencial", mReceive.getValue("sequencial"));
				}


				// Caso a automação possua uma requisição de retorno, retorna o comando ao SDK que deve repassar a informacao ao servidor e proseguir a execucao do processo
				if( mReceive.hasKey("retorno") )
				{   mTagCodigoRetorno = mReceive.getValue("retorno");
					// Repassa o retorno decorrente do pedido inicial ao servidor

					generateLog(String.format("kRetorno retorno: %s", mTagCodigoRetorno));

					mSend.setValue("retorno", mTagCodigoRetorno );
				}


				// Se for uma coleta, repassa o retorno ao servidor e aguarda a proxima resposta
				if( mSend.hasKey("automacao_coleta_retorno") )
					continue;

				// Se o codigo de retorno for >=3 (Abortado pelo servidor)
				mSalvaCodigoRetorno = mTagCodigoRetorno.charAt(0);


				if( mSalvaCodigoRetorno >= '3' ) {

					if (mReceive.hasKey("mensagem"))
						mVSPagueMensagemRetorno = mReceive.getValue("mensagem");
					else
						mVSPagueMensagemRetorno = String.format("ERRO PROCESSANDO SERVIÇO [%c]", mSalvaCodigoRetorno);

					generateLog(String.format("kMensagem retorno: %s", mVSPagueMensagemRetorno));

					// Retorna ao inicio do laco, que apresenta a mensagem e encerra o processamento
					continue;
				}

				// Retorna a mensagem ao aplicativo
				break;
			}
		}
		// Retorna o processamento a automacao
		return mReceive;
	}
	
}
