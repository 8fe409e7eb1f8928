package app.airplay;

/** 接收 native 库回调的一方（由 {@link AirPlayServer} 实现）。 */
public interface NativeListener {
}
