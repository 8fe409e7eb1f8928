package airplay;

/** 镜像会话回调。 */
public interface SessionListener {
}
