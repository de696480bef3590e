package screen.recorder.modules.live.platforms.youtube.entity;

/**
 * One live chat message as the chat window lists it. The flags are 1 or 0.
 */
public class ChatMessage {

    public String content;
    public String authorName;
    public String avatarUrl;
    public int ownerFlag;
    public int moderatorFlag;
    public int sponsorFlag;
}
