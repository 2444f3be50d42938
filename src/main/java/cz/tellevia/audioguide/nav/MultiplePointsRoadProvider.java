/*
 * Computes, in parallel, the distance text and travel mode for many origin–destination pairs and
 * returns them together through one callback. findRoutes starts a coordinator thread. That thread
 * starts one worker thread per Point and waits for each with join. It then sorts each worker's
 * outcome into a result map or an error map, keyed by the Point. Workers share nothing with each
 * other: each writes only its own fields, and the coordinator reads those fields only after join.
 * The callback runs on the coordinator thread, not on the caller's.
 */
package cz.tellevia.audioguide.nav;

import cz.tellevia.audioguide.exc.RoadNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiplePointsRoadProvider
{
    /**
     * Returns at once, because the work runs on a new thread, so the callback cannot assume it
     * runs on the caller's thread. An empty list still leads to a callback, with two empty maps.
     */
    public static <T> void findRoutes
    (
        final List<Point<T>> inData,
        final AllRoutesFoundCallback<T> callback
    )
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each point gets its own thread, with no pool or limit, so ten points mean ten
                // concurrent lookups plus the coordinator.
                List<SingleDistanceAndModeOnlyRouteThread<T>> threads = new ArrayList<>(inData.size());
                for(Point<T> point : inData)
                {
                    SingleDistanceAndModeOnlyRouteThread<T> thread = new SingleDistanceAndModeOnlyRouteThread<>(point);
                    threads.add(thread);
                    thread.start();
                }

                // Every worker is started before any join, so the lookups overlap. The join also
                // makes each worker's field writes visible to the coordinator.
                for(Thread thread : threads)
                {
                    try
                    {
                        thread.join();
                    }
                    catch(InterruptedException ex)
                    {

                    }
                }

                // Points are the keys, so two Points with equal coordinates and equal additional
                // objects share one entry, and the thread later in the list overwrites the earlier
                // one.
                Map<Point<T>, RoadProvider.DistanceAndMode> result = new HashMap<>(inData.size());
                Map<Point<T>, RoadNotFoundException> errors = new HashMap<>();
                // A worker whose ex is set sends its point to errors; every other worker's point
                // goes to result with whatever outRoad holds.
                for(SingleDistanceAndModeOnlyRouteThread<T> thread : threads)
                {
                    if(thread.getEx() != null)
                    {
                        errors.put(thread.getInPoint(), thread.getEx());
                    }
                    else
                    {
                        result.put(thread.getInPoint(), thread.getOutRoad());
                    }
                }
                callback.onAllFound(result, errors);
            }
        }).start();
    }

    /**
     * An immutable input item: an origin and a destination, each given longitude first, plus a
     * caller object. That object is carried unchanged into the callback's map keys, so results can
     * be matched back to the caller's data.
     */
    public static class Point<T>
    {
        private final double fromLon;
        private final double fromLat;
        private final double toLon;
        private final double toLat;
        private final T additionalObject;

        public Point
        (
                double fromLon,
                double fromLat,
                double toLon,
                double toLat,
                T additionalObject
        )
        {
            this.fromLon = fromLon;
            this.fromLat = fromLat;
            this.toLon = toLon;
            this.toLat = toLat;
            this.additionalObject = additionalObject;
        }

        public double getFromLon()
        {
            return fromLon;
        }

        public double getFromLat()
        {
            return fromLat;
        }

        public double getToLon()
        {
            return toLon;
        }

        public double getToLat()
        {
            return toLat;
        }

        public T getAdditionalObject()
        {
            return additionalObject;
        }

        /**
         * Mixes in the same five values that equals compares, so equal Points hash alike and find
         * each other in the result maps.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((additionalObject == null) ? 0 : additionalObject.hashCode());
            long temp;
            temp = Double.doubleToLongBits(fromLat);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(fromLon);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(toLat);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(toLon);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if(this == obj)
            {
                return true;
            }
            if(obj == null)
            {
                return false;
            }
            // Uses getClass rather than instanceof, so an instance of a subclass never equals a
            // plain Point.
            if(getClass() != obj.getClass())
            {
                return false;
            }
            Point<?> other = (Point<?>) obj;
            if(additionalObject == null)
            {
                if(other.additionalObject != null)
                    return false;
            }
            else if(!additionalObject.equals(other.additionalObject))
            {
                return false;
            }
            // Comparing bit patterns instead of using == makes NaN equal to NaN and tells 0.0
            // apart from -0.0, which matches hashCode.
            if(Double.doubleToLongBits(fromLat) != Double.doubleToLongBits(other.fromLat))
            {
                return false;
            }
            if(Double.doubleToLongBits(fromLon) != Double.doubleToLongBits(other.fromLon))
            {
                return false;
            }
            if(Double.doubleToLongBits(toLat) != Double.doubleToLongBits(other.toLat))
            {
                return false;
            }
            if(Double.doubleToLongBits(toLon) != Double.doubleToLongBits(other.toLon))
            {
                return false;
            }
            return true;
        }
    }

    /**
     * Each input Point is a key in outData when its worker kept no exception, and in errors
     * otherwise.
     */
    public static interface AllRoutesFoundCallback<T>
    {
        void onAllFound
        (
                Map<Point<T>, RoadProvider.DistanceAndMode> outData,
                Map<Point<T>, RoadNotFoundException> errors
        );
    }

    /**
     * Worker for one Point. It runs a single distance-and-mode lookup and keeps either the answer
     * or the RoadNotFoundException, for the coordinator to read after join.
     */
    private static class SingleDistanceAndModeOnlyRouteThread<T> extends Thread
    {
        private final Point<T> inPoint;
        private RoadProvider.DistanceAndMode outRoad;
        private RoadNotFoundException ex;

        public SingleDistanceAndModeOnlyRouteThread(Point<T> inPoint)
        {
            this.inPoint = inPoint;
        }

        @Override
        public void run()
        {
            try
            {
                // Point stores longitude first, but this lookup takes latitude first, so the
                // getters are reordered here.
                outRoad = RoadProvider.getDistanceAndModeOnly
                (
                        inPoint.getFromLat(),
                        inPoint.getFromLon(),
                        inPoint.getToLat(),
                        inPoint.getToLon()
                );
            }
            catch(RoadNotFoundException ex)
            {
                // Only this checked exception is kept, and outRoad stays null when it happens.
                this.ex = ex;
            }
        }

        public RoadProvider.DistanceAndMode getOutRoad()
        {
            return outRoad;
        }

        public RoadNotFoundException getEx()
        {
            return ex;
        }

        public Point<T> getInPoint()
        {
            return inPoint;
        }
    }
}
