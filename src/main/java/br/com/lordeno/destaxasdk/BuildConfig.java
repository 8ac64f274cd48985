package br.com.lordeno.destaxasdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "br.com.lordeno.destaxasdk";
  public static final String BUILD_TYPE = "release";
  public static final String DEFAULT_HOST = "app-prod-2.payments.example";
  public static final boolean PRODUCAO = true;
  public static final long VERSION_CODE = 142000L;
  public static final String VERSION_NAME = "1.4.2";
}
