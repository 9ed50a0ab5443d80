package app.java.model;

/**
 * One pool of the init reply's "initPoolsArray", read by Gson. It is sent back as
 * userSelectedPoolObj when credentials or a node are asked for.
 */
public class Server {
    private int listPlaceNumber;
    private String displayString;
    private int isFreeOrTrialOrPremium;
    private String flagImageUrl;

    public int getListPlaceNumber() {
        return listPlaceNumber;
    }

    public String getDisplayString() {
        return displayString;
    }

    public int getIsFreeOrTrialOrPremium() {
        return isFreeOrTrialOrPremium;
    }

    public String getFlagImageUrl() {
        return flagImageUrl;
    }
}
