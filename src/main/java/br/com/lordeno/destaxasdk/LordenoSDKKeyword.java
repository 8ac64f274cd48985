/*
 * Holds the string constants the SDK uses as map keys and as fixed texts. They cover response
 * keys, request keys and service names, the keys of a collection request, transaction fields, menu
 * operation names, option answers and SDK-only keys. Only the collection keys are public; the rest
 * are protected, which makes them visible within this package and to subclasses.
 * LordenoSDKDynamicField looks request entries up by these values and compares keywords with
 * equals, so the exact text, including case, is what matters, and changing a value changes which
 * map entries are found.
 */
package br.com.lordeno.destaxasdk;

public class LordenoSDKKeyword {
    // Resposta ------------------------------------------------------------------------------------
    protected static final String kRetorno = "retorno";
    protected static final String kMensagem = "mensagem";
    protected static final String kSequencial = "sequencial";
    // ---------------------------------------------------------------------------------------------

    // Requisição ----------------------------------------------------------------------------------
    protected static final String kVersao = "versao";
    protected static final String kAplicacao = "aplicacao";
    protected static final String kAplicacaoTela = "aplicacao_tela";
    protected static final String kServico = "servico";
    protected static final String kServicoIniciar = "iniciar";
    protected static final String kServicoExecutar = "executar";
    protected static final String kServicoFinalizar = "finalizar";
    protected static final String kAutomacaoColetaSequencial = "automacao_coleta_sequencial";
    protected static final String kAutomacaoColetaRetorno = "automacao_coleta_retorno";
    protected static final String kAutomacaoColetaInformacao = "automacao_coleta_informacao";
    // ---------------------------------------------------------------------------------------------

    // Coleta --------------------------------------------------------------------------------------
    public final static String kAutomacaoColetaTipo =            "automacao_coleta_tipo";
    /**
     * The keyword under this key is matched exactly against the override table and, ignoring case,
     * against the security-code keyword for the hint.
     */
    public final static String kAutomacaoColetaPalavraChave =    "automacao_coleta_palavra_chave";
    public final static String kAutomacaoColetaMensagem =        "automacao_coleta_mensagem";
    public final static String kAutomacaoColetaMensagemTipo =    "automacao_coleta_mensagem_tipo";
    /**
     * For type "N" an absent mask means integer validation. Date requests need one of the six
     * masks validate recognises.
     */
    public final static String kAutomacaoColetaMascara =         "automacao_coleta_mascara";
    /**
     * The value is newline-separated option text, which getOptions splits into entries.
     */
    public final static String kAutomacaoColetaOpcao =           "automacao_coleta_opcao";
    // ---------------------------------------------------------------------------------------------

    // Transação -----------------------------------------------------------------------------------
    protected static final String kTransacao = "transacao";
    protected static final String kTransacaoCnpjCpf = "transacao_cnpj_cpf";
    /**
     * These values lack the "transacao_" prefix carried by most other kTransacao keys, so the key
     * text can't be derived from the constant name.
     */
    protected static final String kTransacaoComputadorNome = "computador_nome";
    protected static final String kTransacaoComputadorEndereco = "computador_endereco";
    protected static final String kTransacaoEstabelecimento = "estabelecimento";
    protected static final String kTransacaoLoja = "loja";
    protected static final String kTransacaoTerminal = "terminal";
    protected static final String kTransacaoFinanciado = "transacao_financiado";
    protected static final String kTransacaoOpcao = "transacao_opcao";
    protected static final String kTransacaoAdministracaoUsuario = "transacao_administracao_usuario";
    protected static final String kTransacaoAdministracaoSenha = "transacao_administracao_senha";
    protected static final String kTransacaoCodigoVSPague = "transacao_codigo_vspague";
    protected static final String kTransacaoPaymentId = "transacao_payment_id";
    protected static final String kTransacaoAdministradora = "transacao_administradora";
    protected static final String kTransacaoAutorizacao = "transacao_autorizacao";
    protected static final String kTransacaoCartaoNumero = "transacao_cartao_numero";
    protected static final String kTransacaoComprovante1via = "transacao_comprovante_1via";
    protected static final String kTransacaoComprovante2via = "transacao_comprovante_2via";
    protected static final String kTransacaoComprovanteResumido = "transacao_comprovante_resumido";
    /**
     * Also matched by a LordenoSDKDynamicField override, which validates it with a date mask.
     */
    protected static final String kTransacaoData = "transacao_data";
    protected static final String kTransacaoNSU = "transacao_nsu";
    protected static final String kTransacaoNSURede = "transacao_nsu_rede";
    protected static final String kTransacaoPagamento = "transacao_pagamento";
    protected static final String kTransacaoParcela = "transacao_parcela";
    protected static final String kTransacaoProduto = "transacao_produto";
    protected static final String kTransacaoRede = "transacao_rede";
    protected static final String kTransacaoRedeCnpj = "transacao_rede_cnpj";
    protected static final String kTransacaoTipoCartao = "transacao_tipo_cartao";
    /**
     * Matched by a LordenoSDKDynamicField override that requires a positive decimal amount.
     */
    protected static final String kTransacaoValor = "transacao_valor";
    protected static final String kTransacaoVencimento = "transacao_vencimento";
    protected static final String kTransacaoCartaoValidade = "transacao_cartao_validade";
    /**
     * Listed in LordenoSDKDynamicField's override table, which requires a numeric code above zero.
     * The same value, compared ignoring case, also triggers the input hint for type "X" requests.
     */
    protected static final String kTransacaoCartaoCodigoSeguranca = "transacao_cartao_codigo_seguranca";
    protected static final String kTransacaoModalidadePagamento = "transacao_modalidade_pagamento";
    // ---------------------------------------------------------------------------------------------

    // Menu
    protected static final String kCartaoVender = "Cartao Vender";
    protected static final String kDigitalPagar = "Digital Pagar";
    protected static final String kPreAutorizacaoSolicitar = "Cartao Pre-autorizacao Solicitar";
    protected static final String kPreAutorizacaoCapturar ="Cartao Pre-autorizacao Capturar";
    protected static final String kAdministracaoCancelar ="Administracao Cancelar";
    protected static final String kAdministracaoReimprimir ="Administracao Reimprimir";
    protected static final String kAdministracaoPendente ="Administracao Pendente";
    protected static final String kAdministracaoExtratoTransacao ="Administracao Extrato Transacao";

    /**
     * Fixed answer texts, compared as whole strings wherever they are used.
     */
    protected static final String kOpcaoSim = "Sim";
    protected static final String kOpcaoTodos = "Todos";
    protected static final String kOpcaoConfirmar = "Confirmar";
    protected static final String kOpcaoDesfazer = "Desfazer";

    // Exclusivo do SDK ----------------------------------------------------------------------------
    protected static final String kSdkAbortar = "sdk_abortar";
    protected static final String kSdkTimeout = "sdk_timeout";
    protected static final String kSdkIgnoreTimeout = "sdk_ignore_timeout";
    protected static final String kSdkWait = "sdk_wait";
    protected static final String kSdkTratarColeta = "sdk_tratar_coleta";
    protected static final String kSdkDadosTransacao = "sdk_dados_transacao";
    // ---------------------------------------------------------------------------------------------
}
