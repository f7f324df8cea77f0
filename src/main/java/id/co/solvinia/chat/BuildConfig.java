package id.co.solvinia.chat;

public final class BuildConfig{
  public static final String DEFAULT_SERVER="https://server.example";
  public static final String PREVIOUS_SERVER="https://old-server.example";
}
