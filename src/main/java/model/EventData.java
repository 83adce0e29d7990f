package model;

import java.util.List;

/**
 * An event as EventManager hands it to the event screens in Gson form. Times are in seconds.
 */
public class EventData {
    public String code;
    public String name;
    public String title;
    public String description;
    public String prize;
    public String link;
    public int startTime;
    public int endTime;
    public boolean enabled;
    public List<String> howTo;
    public List<String> terms;
    public String rankedMessage;
    public String lowRankMessage;
    public String notJoinedMessage;
}
