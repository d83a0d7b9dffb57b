package imsdk.common.config;

/**
 * The chat list's layout settings an app may hand in. It holds none yet: BaseChatAdapter's
 * defaults apply.
 */
public final class ChatLayoutConfig {
}
