/*
 * Runs one payment-terminal session on a background thread. run() calls executeTransaction, which
 * starts a fresh TransactionWorker on its own thread and waits while worker.state is 1. Only if
 * that state becomes 2 does it walk a step machine: open the session ("iniciar"), resolve any
 * pending transaction, run the operation chosen by transactionType, then close with "finalizar".
 * Every exchange carries the shared sequence counter, which nextSequence advances. Results reach
 * the LordenoSDK caller through onTransactionDone, and the final resultCode decides whether run()
 * signals onAbort, onEnd or nothing. The caller fills the public fields before the thread starts.
 */
package br.com.lordeno.destaxasdk;

import android.content.Context;
import android.util.Log;

import br.com.lordeno.destaxasdk.resources.interfaces.PinPad;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance holds the inputs for one transaction plus the mutable session state (worker,
 * sequence, resultCode). The methods are meant to run on a single thread, the one executing run().
 */
public final class TransactionIO implements Runnable {

	/**
	 * Selects the operation. 1 collects establishment data for cnpjCpf, 2 and 9 sell, 3 cancels, 5
	 * fetches an extract, 6 and 7 request or capture a pre-authorization, and 8 runs "Digital
	 * Pagar". Type 4 reports an empty result right after the pending check, and any other value
	 * ends without an operation.
	 */
	public int transactionType = 0;
	public int mode;
	/**
	 * Passed to the worker. It is also trimmed and compared in isValidHost, so it must be non-null
	 * there.
	 */
	public String host;
	public String version;
	public String application;
	public String applicationScreen;
	public String computerName;
	public String computerAddress;
	public String establishment;
	public String store;
	public String terminal;
	public String cnpjCpf;
	public String paymentType;
	public String cardType;
	public String cardNumber;
	public String cardExpiry;
	public String cardSecurityCode;
	public String installments;
	public String financed;
	/**
	 * Amount fields are kept as text and parsed with Double.parseDouble wherever they are
	 * compared, so a non-numeric value throws NumberFormatException.
	 */
	public String amount;
	public String originalAmount;
	/**
	 * nsu and date identify the original transaction for a cancel (type 3) or a capture (type 7).
	 * For type 3 they are also matched against collectedItems.
	 */
	public String nsu;
	public String date;
	public String extractDate;
	/**
	 * Set only by the type 3 scan of collectedItems. It adds transacao_produto=PIX to the cancel
	 * request and keeps the pin pad off.
	 */
	public boolean pixTransaction;
	public PinPad pinPad;

	/**
	 * The constructor's caller, which receives every debug, result, abort and end callback.
	 */
	public final LordenoSDK sdk;
	/**
	 * Replaced on each executeTransaction call. send() needs it set, and its state field is polled
	 * here and set to 3 at the end of run().
	 */
	public TransactionWorker worker;
	public final Context context;

	/**
	 * Each entry is a '|'-separated record in the layout buildTransactionKey produces. It must be
	 * non-null for type 3 and whenever the pending check reaches its confirm/undo step.
	 */
	public ArrayList<String> collectedItems;
	/**
	 * Starts at 0 and is advanced before each new request. A reply with retorno=2 to the opening
	 * message can overwrite it.
	 */
	public int sequence;
	/**
	 * 0 while nothing is decided, 2003 after a completed operation, -10 on timeout, -11 on abort.
	 */
	public int resultCode;

	/**
	 * Rejects a caller that does not implement LordenoSDKTransactionListener by throwing a
	 * RuntimeException naming the caller. Otherwise it keeps the caller as sdk and starts the
	 * sequence at 0.
	 */
	public TransactionIO(Object caller, Context context) {
		super();

		if (caller instanceof LordenoSDKTransactionListener)
		{
			this.sdk = (LordenoSDK) caller;
			this.context = context;

			sequence = 0;
		}
		else
		{
			throw new RuntimeException(caller.toString() + " must implement LordenoSDKTransactionListener");
		}
	}

	/**
	 * send() reads the current value, so this must be called before the first message of each new
	 * exchange. Closing messages (retorno 0) reuse the number of the message they close.
	 */
	public final void nextSequence() {
		sequence++;
	}

	/**
	 * Tags the parser as an "executar" service call with the current sequence and blocks on
	 * worker.exchange for the reply. With keepOnTimeout it also adds sdk_ignore_timeout=1; only
	 * the closing messages use that.
	 */
	public final KeyValueParser send(KeyValueParser parser, boolean keepOnTimeout) throws InterruptedException {
		parser.put("servico", "executar");
		parser.put("sequencial", Integer.toString(this.sequence));

		if (keepOnTimeout)
		{
			parser.put("sdk_ignore_timeout", "1");
		}

		return  worker.exchange(parser);
	}

	// true for the test amount 1.23 on a known test host or a 192.* address
	public final boolean isValidHost(String amount1)
	{
		// When this is true, callers leave out the amount and card fields and send just the
		// transaction name and wait time. The amount is compared after parsing, so "1.230" and
		// "1.23" both match.
		return (Double.parseDouble(amount1) == 1.23) &&
				(host.trim().equals("test-host-1.example") ||
						host.trim().equals("test-host-2.example") ||
						host.trim().equals("test-host-3.example") ||
						host.trim().equals("test-host-4.example") ||
						host.trim().substring(0,4).equals("192."));
	}

	/**
	 * Stores the list reference itself rather than a copy.
	 */
	public final void setCollectedItems(ArrayList<String> collected){
		this.collectedItems = collected;
	}

	/**
	 * Entry point for the transaction thread. Callbacks are raised only after executeTransaction
	 * returns, so onAbort or onEnd always follows any onTransactionDone.
	 */
	@Override
	public final void run() {

		try {
			executeTransaction();
		} catch (InterruptedException e) {
			Log.d("Mobile SDK", "TransactionIO interrupted");

			// An interrupted run reports nothing: with resultCode 0, neither onAbort nor onEnd is
			// called below.
			this.resultCode = 0;
		}

		// Marks the worker state 3 once the transaction is over, whatever its outcome.
		this.worker.state = 3;

		// Only -10 and -11 count as aborts. Any other nonzero code, such as 2003, ends normally,
		// and 0 (nothing done, interrupted, or the worker never reached state 2) stays silent.
		if (this.resultCode != 0)
		{
			if ((this.resultCode == -10) || (this.resultCode == -11)) {
				this.sdk.onAbort(this.resultCode);
			} else {
				this.sdk.onEnd();
			}
		}
	}

	/**
	 * Runs the whole session synchronously on the calling thread and leaves the outcome in
	 * resultCode. Callbacks for data go out during the run; run() raises the end or abort callback
	 * afterwards.
	 */
	public final void executeTransaction() throws InterruptedException {

		int step;
		int ptr;
		int retry;
		int state;
		boolean checkPending;
		KeyValueParser request;
		KeyValueParser reply = null;

		// Reset so that a path that decides nothing leaves 0, which keeps run() from raising any
		// callback.
		this.resultCode = 0;

		sdk.onDebug("DEBUG - Start Of Transaction");

		// Type 1 identifies the merchant by cnpjCpf instead of establishment/store/terminal, so
		// this debug line is skipped for it.
		if (this.transactionType != 1)
		{
			sdk.onDebug(String.format("ESTABELECIMENTO=%s, LOJA=%s, TERMINAL=%s", establishment, store, terminal));
		}

		this.worker = new TransactionWorker(sdk, this.context, host, mode, this.pinPad);

		// Decides whether the worker uses the pin pad. It is on for types 2, 6 and 7 only when no
		// card number was typed in, on for type 3 only when the sale was neither PIX nor typed,
		// always on for type 8, and off otherwise.
		switch (this.transactionType) {
			case 2:
			case 6:
			case 7:
				this.worker.usePinPad = (cardNumber == null);
				break;

			case 3:
				pixTransaction = false;

				// Looks for a collected PIX record matching this cancel: same date with dashes
				// removed, product PIX, same NSU and same amount, both compared numerically. For
				// example, nsu "123" matches a record NSU of "000123", and originalAmount "10.5"
				// matches "10.50".
				for (int i = 0, l = collectedItems.size(); i < l; i++) {
					String[] item = collectedItems.get(i).split("\\|");

					try {
						if ((item.length == 5) &&
								(item[1].equals(date.replace("-", ""))) &&
								(item[2].equals("PIX") &&
									((Integer.parseInt(item[3])) == (Integer.parseInt(nsu))) &&
									((Double.parseDouble(item[4])) == (Double.parseDouble(originalAmount)))
								)
						) {
							pixTransaction = true;

							break;
						}
					} catch (Exception e) {
						continue;
					}
				}

				this.worker.usePinPad = (!pixTransaction && (cardNumber == null));
				break;

			case 8:
				this.worker.usePinPad = true;
				break;

			default:
				this.worker.usePinPad = false;
		}

		// The worker runs on its own thread. The exchanges below block until it answers.
		new Thread(this.worker).start();

		// Polls every 50 ms while the worker reports state 1.
		while ((state = this.worker.state) == 1) {
			Thread.sleep(50);
		}

		// Any state other than 2 skips the whole session and leaves resultCode at 0.
		if (state == 2) {
			Thread.sleep(100);

			// pending transactions are resolved once before the requested transaction runs
			checkPending = true;
			// Steps: 1 opens the session, 2 either resolves the pending transaction or runs the
			// operation, 3 either finalizes or moves from the pending check to the operation, and
			// 9 stops. The loop exits only when step becomes 9.
			step = 1;
			while (step != 9) {
				switch (step) {
					case 1:
						boolean collectAdquirente = (this.transactionType == 1);

						// The opening message gets its own sequence number; a retry below reuses
						// the number the reply supplies.
						nextSequence();

						// Up to two attempts. A reply with retorno=2 carries the sequence the
						// other side expects; that value is adopted and the request is rebuilt
						// with it. For example, a reply with sequencial=5 makes the second request
						// go out as 5. If the second reply is also retorno=2, the loop ends and
						// that reply is used as is.
						retry = 0;
						do {
							request = new KeyValueParser();

							retry++;

							request.put("retorno", "1");
							request.put("servico", "iniciar");
							request.put("sequencial", Integer.toString(this.sequence));
							request.put("versao", this.version);
							request.put("aplicacao", this.application);
							request.put("aplicacao_tela", this.applicationScreen);
							request.put("computador_nome", this.computerName);
							request.put("computador_endereco", this.computerAddress);

							if (collectAdquirente) {
								request.put("sdk_wait", Integer.toString(40));
								request.put("transacao_cnpj_cpf", this.cnpjCpf);
							} else {
								request.put("sdk_wait", Integer.toString(40));
								request.put("estabelecimento", this.establishment);
								request.put("loja", this.store);
								request.put("terminal", this.terminal);
							}

							reply = this.worker.exchange(request);

							// Reply keys are looked up in lowercase throughout. A reply without
							// retorno, or with any other value, ends the attempts.
							if (reply.values.containsKey("retorno".toLowerCase()) && reply.take("retorno", false).equals("2")) {
								sequence = Integer.parseInt(reply.take("sequencial", false));
								continue;
							} else {
								break;
							}
						} while (retry < 2);

						// Abort is checked before timeout, so a reply carrying both ends as -11.
						// Either one stops without finalizing.
						if (reply.values.containsKey("sdk_abortar".toLowerCase())) {
							this.resultCode = -11;
							step = 9;
						} else {
							if (reply.values.containsKey("sdk_timeout".toLowerCase())) {
								this.resultCode = -10;
								step = 9;
							} else {
								step = 2;
								// For type 1 the opening reply already holds the answer. Step is
								// changed to 3 with checkPending cleared, which skips the pending
								// check and the operation and goes straight to finalizing.
								if (this.transactionType == 1) {
									HashMap<String, String> data = new HashMap<>();

									data.put("cnpj_cpf", reply.take("transacao_cnpj_cpf", false));
									data.put("estabelecimento", reply.take("estabelecimento", false));
									data.put("loja", reply.take("loja", false));
									data.put("terminal", reply.take("terminal", false));

									// The limit -1 keeps trailing empty lines, so empty last
									// fields still arrive as "". The text must hold at least
									// twelve lines for indexes 0 to 11.
									String[] strData = reply.take("transacao_opcao", false).split("\n", -1);
									data.put("razaosocial", strData[0]);
									data.put("logradouro", strData[1]);
									data.put("numero", strData[2]);
									data.put("cep", strData[3]);
									data.put("bairro", strData[4]);
									data.put("cidade", strData[5]);
									data.put("uf", strData[6]);
									data.put("pais", strData[7]);
									data.put("fone", strData[8]);
									data.put("email", strData[9]);
									data.put("site", strData[10]);

									data.put("complemento", strData[11]);

									this.sdk.onTransactionDone(data);
									this.resultCode = 2003;
									checkPending = false;
									step = 3;
								}
							}
						}
						break;

					case 2:
						// With checkPending cleared this branch runs the requested operation. It
						// defaults to step 9, so "finalizar" is sent only when the operation sets
						// retry above 0.
						if (!checkPending) {
							step = 9;

							switch (transactionType) {
								// Sale in two messages. ptr 1 sends the sale with retorno=1, ptr 2
								// sends the closing retorno=0, and ptr 3 leaves. A timeout on the
								// first message leaves retry at 0, so the session ends at -10
								// without finalizing.
								case 2:
								case 9:
									retry = 0;
									request = new KeyValueParser();
									ptr = 1;
									while (ptr != 3) {
										switch (ptr) {
											case 1:
												nextSequence();

												request.values.clear();

												request.put("retorno", "1");
												request.put("transacao", "Cartao Vender");
												// The card fields are added only when the caller
												// typed a card number; otherwise the worker reads
												// the card on the pin pad.
												if (!isValidHost((amount))) {
													request.put("transacao_tipo_cartao", cardType);
													request.put("transacao_pagamento", paymentType);
													request.put("transacao_financiado", financed);
													request.put("transacao_parcela", installments);
													request.put("transacao_valor", amount);

													if (cardNumber != null) {
														request.put("transacao_cartao_numero", cardNumber);
														request.put("transacao_cartao_validade", cardExpiry);
														request.put("transacao_cartao_codigo_seguranca", cardSecurityCode);
													}
												}
												request.put("sdk_wait", Integer.toString(80));

												reply = send(request, false);

												if (reply.values.containsKey("sdk_abortar".toLowerCase())) {
													retry = 1;
													this.resultCode = -11;
													ptr = 3;
												} else {
													if (reply.values.containsKey("sdk_timeout".toLowerCase())) {
														this.resultCode = -10;
														ptr = 3;
													} else {
														// A reply counts as approved only when it carries
														// transacao_codigo_vspague. Without it, no result is
														// reported and resultCode stays 0, but the closing
														// message is still sent.
														if (reply.values.containsKey("transacao_codigo_vspague".toLowerCase())) {
															HashMap<String, String> data = new HashMap<>();
															String smsText = "";
															String line4 = "";
															String cardNumber;
															double value;
															NumberFormat numberFormat;

															// The reply's own short receipt wins. Otherwise one
															// is built from the card type, payment, last four
															// card digits, the first 19 characters of the date,
															// an optional DOC part and the amount.
															if (reply.values.containsKey("transacao_comprovante_resumido".toLowerCase())) {
																smsText = reply.take("transacao_comprovante_resumido", false);
															} else {
																if (reply.values.containsKey("transacao_nsu".toLowerCase())) {
																	// The NSU is zero-padded to six digits, so "123"
																	// becomes "* DOC 000123 ". The trailing space
																	// separates it from the amount part.
																	line4 = String.format("* DOC %06d ", Integer.parseInt(reply.take("transacao_nsu", false)));
																}

																cardNumber = reply.take("transacao_cartao_numero", false);
																value = Double.parseDouble(reply.take("transacao_valor", false));

																// Uses the device's default locale with at least two
																// decimals, so 10.5 is shown as 10.50 with that
																// locale's decimal separator.
																numberFormat = NumberFormat.getInstance();
																numberFormat.setMinimumFractionDigits(2);

																smsText = String.format("[VENDA] %s %s * Cartao Final %s * %s %s* R$ %s",
																		reply.take("transacao_tipo_cartao", false),
																		reply.take("transacao_pagamento", false),
																		cardNumber.substring(cardNumber.length() - 4, cardNumber.length()),
																		reply.take("transacao_data", false).substring(0, 19),
																		line4,
																		numberFormat.format(value));
															}

															data.put("sdk_dados_transacao", buildTransactionKey(reply));
															data.put("comprovante_1via", reply.take("transacao_comprovante_1via", false));
															data.put("comprovante_2via", reply.take("transacao_comprovante_2via", false));
															data.put("comprovante_sms", smsText);
															data.put("mensagem", reply.take("mensagem", false));

															copyTransactionFields(reply, data);

															this.sdk.onTransactionDone(data);
															this.resultCode = 2003;
														}
														// The closing message follows whether or not the
														// sale was approved.
														ptr = 2;
													}
												}
												break;

											case 2:
												// Reuses the same sequence number as the message it
												// closes and asks the worker to keep waiting past a
												// timeout.
												request.values.clear();

												request.put("retorno", "0");
												request.put("transacao", "Cartao Vender");

												reply = send(request, true);

												// only a plain timeout of the closing message skips finalizing
												if (reply.values.containsKey("sdk_abortar".toLowerCase()) || !reply.values.containsKey("sdk_timeout".toLowerCase())) {
													retry = 1;
												}
												ptr = 3;
												break;
										}
									}

									// retry > 0 means finalizing is needed: the first message was
									// aborted, or the closing reply was anything but a plain
									// timeout.
									if (retry > 0) {
										step = 3;
									}
									break;

								// Cancel, built like the sale but identified by the original date,
								// NSU and amount. isValidHost is tested on originalAmount here.
								case 3:
									retry = 0;
									request = new KeyValueParser();
									ptr = 1;

									while (ptr != 3) {
										switch (ptr) {
											case 1:
												nextSequence();

												request.values.clear();

												request.put("retorno", "1");
												request.put("transacao", "Administracao Cancelar");
												request.put("transacao_administracao_usuario", "lojista");
												request.put("transacao_administracao_senha", "<ADMIN_PASSWORD>");
												// Only the original transaction's data identifies
												// what to cancel. A typed card number and the PIX
												// product are added when they apply.
												if (!isValidHost((originalAmount))) {
													request.put("transacao_data", date);
													request.put("transacao_nsu", nsu);
													request.put("transacao_valor", originalAmount);

													if (cardNumber != null) {
														request.put("transacao_cartao_numero", cardNumber);
														request.put("transacao_cartao_validade", cardExpiry);
														request.put("transacao_cartao_codigo_seguranca", cardSecurityCode);
													}
													if (pixTransaction) {
														request.put("transacao_produto", "PIX");
													}
												}

												// Pre-answers the confirmation that the cancel asks
												// for.
												request.put("transacao_opcao", "Sim");
												request.put("sdk_wait", Integer.toString(80));

												reply = send(request, false);

												if (reply.values.containsKey("sdk_abortar".toLowerCase())) {
													retry = 1;
													this.resultCode = -11;
													ptr = 3;
												} else {
													if (reply.values.containsKey("sdk_timeout".toLowerCase())) {
														this.resultCode = -10;
														ptr = 3;
													} else {
														if (reply.values.containsKey("transacao_codigo_vspague".toLowerCase())) {
															HashMap<String, String> data = new HashMap<>();
															String smsText = "";
															String line4 = "";
															String cardNumber;
															double value;
															NumberFormat numberFormat;

															if (reply.values.containsKey("transacao_comprovante_resumido".toLowerCase())) {
																smsText = reply.take("transacao_comprovante_resumido", false);
															} else {
																if (reply.values.containsKey("transacao_nsu".toLowerCase())) {
																	line4 = String.format("* DOC %06d ", Integer.parseInt(reply.take("transacao_nsu", false)));
																}

																cardNumber = reply.take("transacao_cartao_numero", false);
																value = Double.parseDouble(reply.take("transacao_valor", false));

																numberFormat = NumberFormat.getInstance();
																numberFormat.setMinimumFractionDigits(2);

																String product = reply.take("transacao_produto", false);

																// A PIX cancel has no card, so its summary leaves
																// out the card type, payment and last digits.
																if ("PIX".equalsIgnoreCase(product)) {
																	smsText = String.format("[CANCELAMENTO] %s * %s %s* R$ %s",
																			product,
																			reply.take("transacao_data", false).substring(0, 19),
																			line4,
																			numberFormat.format(value));
																} else {
																	smsText = String.format("[CANCELAMENTO] %s %s * Cartao Final %s * %s %s* R$ %s",
																			reply.take("transacao_tipo_cartao", false),
																			reply.take("transacao_pagamento", false),
																			cardNumber.substring(cardNumber.length() - 4, cardNumber.length()),
																			reply.take("transacao_data", false).substring(0, 19),
																			line4,
																			numberFormat.format(value));
																}
															}

															data.put("sdk_dados_transacao", buildTransactionKey(reply));
															data.put("comprovante_1via", reply.take("transacao_comprovante_1via", false));
															data.put("comprovante_2via", reply.take("transacao_comprovante_2via", false));
															data.put("comprovante_sms", smsText);
															data.put("mensagem", reply.take("mensagem", false));

															copyTransactionFields(reply, data);

															this.sdk.onTransactionDone(data);
															this.resultCode = 2003;
														}
														ptr = 2;
													}
												}
												break;

											case 2:
												request.values.clear();

												request.put("retorno", "0");
												request.put("transacao", "Administracao Cancelar");

												reply = send(request, true);

												// only a plain timeout of the closing message skips finalizing
												if (reply.values.containsKey("sdk_abortar".toLowerCase()) || !reply.values.containsKey("sdk_timeout".toLowerCase())) {
													retry = 1;
												}
												ptr = 3;
												break;
										}
									}

									if (retry > 0) {
										step = 3;
									}
									break;

								case 4:
									retry = 0;
									request = new KeyValueParser();
									ptr = 1;
									while (ptr != 3) {
										switch (ptr) {
											case 1:
												nextSequence();

												request.values.clear();

												request.put("retorno", "1");
												request.put("transacao", "Administracao Reimprimir");
												request.put("transacao_administracao_usuario", "lojista");
												request.put("transacao_administracao_senha", "<ADMIN_PASSWORD>");
												request.put("transacao_nsu", "0");
												request.put("transacao_opcao", "Todos");

												reply = send(request, false);

												if (reply.values.containsKey("sdk_abortar".toLowerCase())) {
													retry = 1;
													this.resultCode = -11;
													ptr = 3;
												} else {
													if (reply.values.containsKey("sdk_timeout".toLowerCase())) {
														this.resultCode = -10;
														ptr = 3;
													} else {
														HashMap<String, String> data = new HashMap<>();
														this.sdk.onTransactionDone(data);
														this.resultCode = 2003;
														retry = 1;
														ptr = 3;
													}
												}
												break;
										}
									}

									if (retry > 0) {
										step = 3;
									}
									break;

								// Extract for extractDate, also a single message. Data is reported
								// only when the reply has a first-copy receipt, yet resultCode
								// becomes 2003 either way.
								case 5:
									retry = 0;
									request = new KeyValueParser();
									ptr = 1;

									while (ptr != 3) {
										switch (ptr) {
											case 1:
												nextSequence();

												request.values.clear();

												request.put("retorno", "1");
												request.put("transacao", "Administracao Extrato Transacao");
												request.put("transacao_administracao_usuario", "lojista");
												request.put("transacao_administracao_senha", "<ADMIN_PASSWORD>");
												request.put("transacao_data", extractDate);

												reply = send(request, false);

												if (reply.values.containsKey("sdk_abortar".toLowerCase())) {
													retry = 1;
													this.resultCode = -11;
													ptr = 3;
												} else {
													if (reply.values.containsKey("sdk_timeout".toLowerCase())) {
														this.resultCode = -10;
														ptr = 3;
													} else {
														if (reply.values.containsKey("transacao_comprovante_1via".toLowerCase())) {
															HashMap<String, String> data = new HashMap<>();
															data.put("comprovante_1via", reply.take("transacao_comprovante_1via", false));
															this.sdk.onTransactionDone(data);
														}
														this.resultCode = 2003;
														retry = 1;
														ptr = 3;
													}
												}
												break;
										}
									}

									if (retry > 0) {
										step = 3;
									}
									break;

								// Types 6 and 7 share runPreAuthorization. Its return value plays
								// the role of retry in deciding whether to finalize.
								case 6:

									retry = runPreAuthorization();

									if (retry > 0) {
										step = 3;
									}
									break;

								case 7:

									retry = runPreAuthorization();

									if (retry > 0) {
										step = 3;
									}
									break;

								// "Digital Pagar" always uses the pin pad (set at the top), allows
								// 90 seconds instead of 80, and has no card fields. Its built
								// summary uses fixed "PIX" and "A VISTA" labels.
								case 8:
									retry = 0;
									request = new KeyValueParser();
									ptr = 1;
									while (ptr != 3) {
										switch (ptr) {
											case 1:
												nextSequence();

												request.values.clear();

												request.put("retorno", "1");
												request.put("transacao", "Digital Pagar");
												if (!isValidHost(amount)) request.put("transacao_valor", amount);

												request.put("sdk_wait", Integer.toString(90));

												reply = send(request, false);

												if (reply.values.containsKey("sdk_abortar".toLowerCase())) {
													retry = 1;
													this.resultCode = -11;
													ptr = 3;
												} else {
													if (reply.values.containsKey("sdk_timeout".toLowerCase())) {
														this.resultCode = -10;
														ptr = 3;
													} else {
														if (reply.values.containsKey("transacao_codigo_vspague".toLowerCase())) {
															HashMap<String, String> data = new HashMap<>();
															String smsText = "";
															String line4 = "";
															double value;
															NumberFormat numberFormat;

															if (reply.values.containsKey("transacao_comprovante_resumido".toLowerCase())) {
																smsText = reply.take("transacao_comprovante_resumido", false);
															} else {
																if (reply.values.containsKey("transacao_nsu".toLowerCase())) {
																	line4 = String.format("* DOC %06d ", Integer.parseInt(reply.take("transacao_nsu", false)));
																}

																value = Double.parseDouble(reply.take("transacao_valor", false));

																numberFormat = NumberFormat.getInstance();
																numberFormat.setMinimumFractionDigits(2);

																smsText = String.format("[VENDA] %s %s * %s %s* R$ %s",
																		"PIX",
																		"A VISTA",
																		reply.take("transacao_data", false).substring(0, 19),
																		line4,
																		numberFormat.format(value));
															}

															data.put("sdk_dados_transacao", buildTransactionKey(reply));
															data.put("comprovante_1via", reply.take("transacao_comprovante_1via", false));
															data.put("comprovante_2via", reply.take("transacao_comprovante_2via", false));
															data.put("comprovante_sms", smsText);
															data.put("mensagem", reply.take("mensagem", false));

															copyTransactionFields(reply, data);

															this.sdk.onTransactionDone(data);
															this.resultCode = 2003;
														}
														ptr = 2;
													}
												}
												break;

											case 2:
												request.values.clear();

												request.put("retorno", "0");
												request.put("transacao", "Digital Pagar");

												reply = send(request, true);

												// only a plain timeout of the closing message skips finalizing
												if (reply.values.containsKey("sdk_abortar".toLowerCase()) || !reply.values.containsKey("sdk_timeout".toLowerCase())) {
													retry = 1;
												}
												ptr = 3;
												break;
										}
									}

									if (retry > 0) {
										step = 3;
									}
									break;
							}
						} else {
							// Pending resolution. ptr 1 asks for a pending transaction, ptr 2
							// answers confirm or undo, ptr 3 queues the acknowledgement, and ptr 4
							// leaves. pendingResult 3 means timeout; any other value lets the
							// session go on.
							int pendingResult = 0;
							String pendingCode = "";
							request = new KeyValueParser();
							ptr = 1;

							while (ptr != 4) {
								switch (ptr) {
									case 1:
										nextSequence();

										request.values.clear();

										request.put("retorno", "1");
										request.put("transacao", "Administracao Pendente");
										request.put("transacao_administracao_usuario", "lojista");
										request.put("transacao_administracao_senha", "<ADMIN_PASSWORD>");
										request.put("sdk_tratar_coleta", "app");

										reply = send(request, false);

										// A pending code moves on to the answer. A timeout stops
										// the session, and any other reply, such as none pending,
										// continues with the operation.
										if (reply.values.containsKey("transacao_codigo_vspague".toLowerCase())) {
											pendingCode = reply.take("transacao_codigo_vspague", false);
											ptr = 2;
										} else if (reply.values.containsKey("sdk_timeout".toLowerCase())) {
											pendingResult = 3;
											ptr = 4;
										} else {
											pendingResult = 2;
											ptr = 4;
										}
										break;

									case 2: {
										request.values.clear();

										// a pending transaction is confirmed only if it was collected before
										String pendingKey = "000000000000000000".substring(0, 18 - pendingCode.length()) + pendingCode;
										boolean found = false;

										for (int i = 0, count = collectedItems.size(); i < count; i++) {
											if (pendingKey.equals(collectedItems.get(i).split("\\|")[0])) {
												found = true;
												break;
											}
										}

										if (found) {
											request.put("automacao_coleta_informacao", "Confirmar");
										} else {
											request.put("automacao_coleta_informacao", "Desfazer");
										}
										request.put("automacao_coleta_retorno", "0");
										request.put("automacao_coleta_sequencial", "1");
										request.put("sdk_tratar_coleta", "app");

										// Goes straight to the worker instead of send(), so this
										// answer carries no servico or sequencial fields.
										reply = this.worker.exchange(request);

										// A plain timeout stops the session. Only an
										// acknowledgement with automacao_coleta_retorno=0 (and no
										// abort) leads to ptr 3; anything else simply continues.
										if (!reply.values.containsKey("sdk_abortar".toLowerCase())
												&& reply.values.containsKey("sdk_timeout".toLowerCase())) {
											pendingResult = 3;
											ptr = 4;
										} else if (!reply.values.containsKey("sdk_abortar".toLowerCase())
												&& reply.values.containsKey("automacao_coleta_retorno".toLowerCase())
												&& reply.take("automacao_coleta_retorno", false).equals("0")) {
											ptr = 3;
										} else {
											pendingResult = 2;
											ptr = 4;
										}
										break;
									}

									// Echoes the sequence fields of the last reply into a message
									// handed to worker.enqueue, without waiting for an answer,
									// then continues the session.
									case 3:
										request.values.clear();

										if (reply.values.containsKey("automacao_coleta_sequencial".toLowerCase())) {
											request.put("automacao_coleta_sequencial", reply.take("automacao_coleta_sequencial", false));
										}
										if (reply.values.containsKey("automacao_coleta_retorno".toLowerCase())) {
											request.put("automacao_coleta_retorno", reply.take("automacao_coleta_retorno", false));
										}
										if (reply.values.containsKey("sequencial".toLowerCase())) {
											request.put("sequencial", reply.take("sequencial", false));
										}

										this.worker.enqueue(request);
										Log.d("Mobile SDK", "Enqueue " + request.serialize(false));

										pendingResult = 2;
										ptr = 4;
										break;
								}
							}

							// Only a timeout stops here. Otherwise step 3, seeing checkPending
							// still set, switches to the operation.
							if (pendingResult == 3) {
								this.resultCode = -10;
								step = 9;
							} else {
								step = 3;
							}
						}
						break;

					// Serves two roles. After the operation (checkPending cleared) it sends
					// "finalizar". After the pending check it clears checkPending and returns to
					// step 2.
					case 3:
						if (!checkPending) {
							nextSequence();

							request = new KeyValueParser();

							request.put("sequencial", Integer.toString(this.sequence));
							request.put("servico", "finalizar");
							request.put("retorno", "1");
							// Finalizing waits past a timeout, like the closing messages sent
							// through send().
							request.put("sdk_ignore_timeout", "1");

							reply = worker.exchange(request);

							// the reply to finalizing is not evaluated
							if (reply.values.containsKey("sdk_abortar".toLowerCase())) ;
							else if (reply.values.containsKey("sdk_timeout".toLowerCase())) ;

							step = 9;
							break;
						} else {
							checkPending = false;

							// Type 4 reports an empty result as soon as the pending check is done
							// and stops without finalizing.
							if (this.transactionType == 4) {
								HashMap<String, String> data = new HashMap<>();
								this.sdk.onTransactionDone(data);
								this.resultCode = 2003;
								step = 9;
								break;
							}
						}
						step = 2;
						break;

					case 9:
						break;
				}
			}
		}

		// Runs on every path, including when the worker never reached state 2, before the
		// end-of-transaction debug line.
		Thread.sleep(500);

		sdk.onDebug("DEBUG - End Of Transaction");
	}

	/**
	 * Pre-authorization for type 6 (request) or any other type (capture), in the same two-message
	 * shape as the sale. It returns 1 when the session should be finalized: on abort of the first
	 * message, or when the closing reply is not a plain timeout. It sets resultCode to -11, -10 or
	 * 2003 as it goes.
	 */
	public final int runPreAuthorization() throws InterruptedException {
		int result = 0;
		int ptr = 1;
		KeyValueParser request = new KeyValueParser();
		KeyValueParser reply;

		while (ptr != 3) {
			switch (ptr) {
				case 1:
					nextSequence();

					request.values.clear();

					request.put("retorno", "1");

					if (this.transactionType == 6) {
						request.put("transacao", "Cartao Pre-autorizacao Solicitar");
					} else {
						request.put("transacao", "Cartao Pre-autorizacao Capturar");
					}

					if (!isValidHost(amount)) {
						request.put("transacao_tipo_cartao", cardType);
						request.put("transacao_pagamento", paymentType);
						request.put("transacao_financiado", financed);
						request.put("transacao_parcela", installments);
						request.put("transacao_valor", amount);

						if (cardNumber != null) {
							request.put("transacao_cartao_numero", cardNumber);
							request.put("transacao_cartao_validade", cardExpiry);
							request.put("transacao_cartao_codigo_seguranca", cardSecurityCode);
						}

						// Capture refers to an earlier pre-authorization, so it also sends that
						// one's NSU and date.
						if (this.transactionType == 7) {
							request.put("transacao_nsu", nsu);
							request.put("transacao_data", date);
						}
					}

					request.put("sdk_wait", Integer.toString(80));

					reply = send(request, false);

					if (reply.values.containsKey("sdk_abortar".toLowerCase())) {
						result = 1;
						resultCode = -11;
						ptr = 3;
					} else if (reply.values.containsKey("sdk_timeout".toLowerCase())) {
						resultCode = -10;
						ptr = 3;
					} else {
						if (reply.values.containsKey("transacao_codigo_vspague".toLowerCase())) {
							HashMap<String, String> data = new HashMap<>();
							String smsText = "";
							String line4 = "";
							String cardNumber;
							double value;
							NumberFormat numberFormat;

							if (reply.values.containsKey("transacao_comprovante_resumido".toLowerCase())) {
								smsText = reply.take("transacao_comprovante_resumido", false);
							} else {
								if (reply.values.containsKey("transacao_nsu".toLowerCase())) {
									line4 = String.format("* DOC %06d ", Integer.parseInt(reply.take("transacao_nsu", false)));
								}

								cardNumber = reply.take("transacao_cartao_numero", false);
								value = Double.parseDouble(reply.take("transacao_valor", false));

								numberFormat = NumberFormat.getInstance();
								numberFormat.setMinimumFractionDigits(2);

								// The summary label is SOLICITAR for type 6 and CONFIRMAR
								// otherwise.
								smsText = String.format("[%s PRE-AUT] %s %s * Cartao Final %s * %s %s* R$ %s",
										(this.transactionType == 6) ? "SOLICITAR" : "CONFIRMAR",
										reply.take("transacao_tipo_cartao", false),
										reply.take("transacao_pagamento", false),
										cardNumber.substring(cardNumber.length() - 4, cardNumber.length()),
										reply.take("transacao_data", false).substring(0, 19),
										line4,
										numberFormat.format(value));
							}

							data.put("sdk_dados_transacao", buildTransactionKey(reply));
							data.put("comprovante_1via", reply.take("transacao_comprovante_1via", false));
							data.put("comprovante_2via", reply.take("transacao_comprovante_2via", false));
							data.put("comprovante_sms", smsText);
							data.put("mensagem", reply.take("mensagem", false));

							copyTransactionFields(reply, data);

							sdk.onTransactionDone(data);

							resultCode = 2003;
						}

						ptr = 2;
					}
					break;

				case 2:
					request.values.clear();

					request.put("retorno", "0");

					if (this.transactionType == 6) {
						request.put("transacao", "Cartao Pre-autorizacao Solicitar");
					} else {
						request.put("transacao", "Cartao Pre-autorizacao Capturar");
					}

					reply = send(request, true);

					// only a plain timeout of the closing message skips finalizing
					if (reply.values.containsKey("sdk_abortar".toLowerCase()) || !reply.values.containsKey("sdk_timeout".toLowerCase())) {
						result = 1;
					}

					ptr = 3;
					break;
			}
		}
		return result;
	}

	/**
	 * Builds the record "code|YYYYMMDD|product|nsu|amount" that collectedItems entries are
	 * compared against. The code is zero-padded to 18 characters, and a null product, nsu or
	 * amount becomes an empty field. The date is read as DD?MM?YYYY, so a date of the form
	 * "DD/MM/YYYY hh:mm:ss" is reordered to "YYYYMMDD". The code and the date must both be
	 * present.
	 */
	public static String buildTransactionKey(KeyValueParser keyValueParser) {
		String vspague = keyValueParser.take("transacao_codigo_vspague", false);
		String date = keyValueParser.take("transacao_data", false);
		String type = keyValueParser.take("transacao_produto", false);
		String nsu = keyValueParser.take("transacao_nsu", false);
		String amount = keyValueParser.take("transacao_valor", false);
		String vspagueKey = "000000000000000000".substring(0, 18 - vspague.length()) + vspague;

		return String.format("%s|%s|%s|%s|%s",
				vspagueKey,
				date.substring(6, 10) + date.substring(3, 5) + date.substring(0, 2),
				type == null ? "" : type,
				nsu == null ? "" : nsu,
				amount == null ? "" : amount);
	}

	/**
	 * Copies a fixed set of reply keys into data under the same names, whether or not the reply
	 * has each key. For a missing key, the stored value is whatever take returns for it.
	 */
	public static void copyTransactionFields(KeyValueParser parser, HashMap data)
	{
		data.put("transacao_administradora", parser.take("transacao_administradora", false));
		data.put("transacao_autorizacao", parser.take("transacao_autorizacao", false));
		data.put("transacao_cartao_numero", parser.take("transacao_cartao_numero", false));
		data.put("transacao_comprovante_1via", parser.take("transacao_comprovante_1via", false));
		data.put("transacao_comprovante_2via", parser.take("transacao_comprovante_2via", false));
		data.put("transacao_comprovante_resumido", parser.take("transacao_comprovante_resumido", false));
		data.put("transacao_data", parser.take("transacao_data", false));
		data.put("transacao_nsu", parser.take("transacao_nsu", false));
		data.put("transacao_nsu_rede", parser.take("transacao_nsu_rede", false));
		data.put("transacao_pagamento", parser.take("transacao_pagamento", false));
		data.put("transacao_parcela", parser.take("transacao_parcela", false));
		data.put("transacao_produto", parser.take("transacao_produto", false));
		data.put("transacao_rede", parser.take("transacao_rede", false));
		data.put("transacao_rede_cnpj", parser.take("transacao_rede_cnpj", false));
		data.put("transacao_tipo_cartao", parser.take("transacao_tipo_cartao", false));
		data.put("transacao_valor", parser.take("transacao_valor", false));
		data.put("transacao_vencimento", parser.take("transacao_vencimento", false));
	}
}
