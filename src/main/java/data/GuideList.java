package data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Guides passed between screens as one Serializable intent extra.
 */
public class GuideList implements Serializable {
    private ArrayList<HashMap> guides = new ArrayList<>();

    public void setGuides(ArrayList<HashMap> guides) {
        this.guides = guides;
    }

    public List getItems() {
        return guides;
    }
}
