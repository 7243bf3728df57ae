/*
 * Maps lists between the JSON transfer types in this package and the domain types DepthPoint and
 * MyPlace, in both directions. Each method walks its input once and returns a new ArrayList in the
 * same order, so an empty input gives an empty list and a null input fails at the loop.
 */
package ru.telvevan.androidclient.maps.repository.dto;

import java.util.ArrayList;
import java.util.List;

import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;
import ru.telvevan.androidclient.maps.repository.place.MyPlace;

public class Converters {

    /**
     * SessionPoint carries no session id, so the caller supplies it and every resulting DepthPoint
     * gets the same sessionId.
     */
    public static List<DepthPoint> toDomainPoints(long sessionId, List<SessionPoint> list) {
        List<DepthPoint> arrayList = new ArrayList();
        for (SessionPoint sessionPoint : list) {
            arrayList.add(new DepthPoint(sessionId, sessionPoint));
        }
        return arrayList;
    }

    public static List<SessionPoint> toPoints(List<DepthPoint> list) {
        List<SessionPoint> arrayList = new ArrayList();
        for (DepthPoint depthPoint : list) {
            arrayList.add(new SessionPoint(depthPoint));
        }
        return arrayList;
    }

    /**
     * Copies the four fields through MyPlace's constructor; toPlaces does the reverse through
     * setters.
     */
    public static List<MyPlace> toDomainPlaces(List<Place> list) {
        List<MyPlace> arrayList = new ArrayList();
        for (Place place : list) {
            arrayList.add(new MyPlace(place.getPlaceId(), place.getName(), place.getLatitude(), place.getLongitude()));
        }
        return arrayList;
    }

    public static List<Place> toPlaces(List<MyPlace> list) {
        List<Place> arrayList = new ArrayList();
        for (MyPlace myPlace : list) {
            Place place = new Place();
            place.setPlaceId(myPlace.getPlaceId());
            place.setName(myPlace.getName());
            place.setLatitude(myPlace.getLatitude());
            place.setLongitude(myPlace.getLongitude());
            arrayList.add(place);
        }
        return arrayList;
    }

    /**
     * Builds the wrapper whose places list is serialised under the places key.
     */
    public static PlacesResponse toPlacesResponse(List<MyPlace> list) {
        PlacesResponse placesResponse = new PlacesResponse();
        placesResponse.setPlaces(toPlaces(list));
        return placesResponse;
    }

}
