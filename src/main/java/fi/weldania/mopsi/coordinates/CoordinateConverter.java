/*
 * Converts point coordinates between WGS84 geographic latitude and longitude, the TM35FIN grid,
 * and the KKJ and YKJ grids, using static methods that share only the degree factors rad and R2D.
 * TM35FIN is a direct transverse Mercator projection and its inverse on the a = 6378137 ellipsoid,
 * with no datum shift. The KKJ and YKJ routes run through Earth-centred Cartesian coordinates:
 * geographic to 3D, a seven-parameter datum shift, 3D back to geographic, then projection, or the
 * same chain in reverse. Public ends use degrees, but KKJ3d_to_KKJGeo hands radians to the KKJ and
 * YKJ projection methods. KKJ and YKJ eastings carry their zone number as a leading digit.
 */
package fi.weldania.mopsi.coordinates;

import fi.weldania.mopsi.util.MathUtil;

public class CoordinateConverter {

    /**
     * Degrees-to-radians factor (π/180), read by every method; multiplying degrees by it gives
     * radians, and multiplying by 1 / rad converts back.
     */
    private static double rad = Math.PI / 180;
    /**
     * The reciprocal of rad, 180/π.
     */
    private static double R2D = 180 / Math.PI;

    public CoordinateConverter() {
    }


    /**
     * Projects latitude and longitude in degrees onto the TM35FIN grid and returns {E, N} in
     * metres, with central meridian 27°, scale k0 = 0.9996 and false easting 500000 added to E
     * only. Worked example: lat 0 and lon 27 give phi = 0 and l = 0, so Q, beta, nu_comma and
     * epsilon_comma are all 0, every series term vanishes, and the result is {500000, 0}. Points
     * east of 27° get E above 500000, points west get E below it.
     */
    public static double[] convertToTM35FIN(double lat, double lon) {        
        double a = 6378137;
        double f = 0.003352810681182319;
        double lambda0 = 27 * rad;
        double E0 = 500000;
        double k0 = 0.9996;
          
        double h4 = 2.17e-13;
        double EPSLN = 1.0e-10;
        
        double h2 = 5.9058696e-08;
        double h3 = 1.67349e-13;        
         
        // First eccentricity from the flattening, e² = 2f − f²; n = f / (2 − f) is the small
        // parameter the series coefficients are built on.
        double e = Math.sqrt(2 * f - (f * f));        
        double n = f / (2 - f);                       
      
        // hh1..hh4 are fixed forward series coefficients for this ellipsoid; KKJGeo_to_KKJ2d
        // computes its own set from n instead.
        double hh4 = 2.443e-12;  
        double hh2 = 7.60852779e-07;
        double hh3 = 0.000000001197638;    
        
        // A1 turns the dimensionless projected angles epsilon and nu into metres.
        double A1 = (a / (1 + n)) * (1 + n * n / 4 + MathUtil.pow(n, 4) / 64);

        
        double h1 = 0.000837732168164;      
        
        double hh1 = 0.000837731824734;      
          
        double phi = lat * rad;    
        double lambda = lon * rad;
        
        double tan_phi = Math.tan(phi);
        double sin_phi = Math.sin(phi);
        
        double e_sin_phi = e * sin_phi;
        
        
        // Q1 = asinh(tan phi) and Q2 = atanh(e·sin phi), so Q = Q1 − e·Q2 is the isometric
        // latitude on the ellipsoid.
        double Q1 = MathUtil.log(tan_phi + Math.sqrt(tan_phi * tan_phi + 1)); 
        double temp = ( 1 + e_sin_phi ) / ( 1 - e_sin_phi );
        double Q2 =  0.5*MathUtil.log(temp);              
        
        double Q = Q1 - e * Q2; 
        // l is the longitude relative to the 27° central meridian in radians, negative west of it.
        double l = lambda - lambda0; 
      
        double sinh_Q = (MathUtil.exp(Q)-MathUtil.exp(-Q))/2;        
        // beta = atan(sinh Q) is the conformal latitude, the latitude on a sphere with the same
        // isometric latitude Q.
        double beta = MathUtil.atan(sinh_Q);
         
        // nu_comma = atanh(cos beta · sin l) and epsilon_comma = asin(sin beta · cosh nu_comma)
        // place the point on a transverse Mercator projection of that sphere.
        temp = Math.cos(beta)*Math.sin(l);
        double temp2 = (1+temp)/(1-temp);
        double nu_comma = 0.5*MathUtil.log(temp2);
      
        // Dividing sin beta by this sech value is the same as multiplying it by cosh nu_comma.
        double sech_nu_comma = 2/(MathUtil.exp(nu_comma) + MathUtil.exp(-nu_comma));
        temp = Math.sin(beta)/sech_nu_comma;
        double epsilon_comma = MathUtil.asin(temp); 
          
        // Each order k adds hh_k·sin(2k·epsilon')·cosh(2k·nu') to the northing angle and
        // hh_k·cos(2k·epsilon')·sinh(2k·nu') to the easting angle, turning the spherical result
        // into the ellipsoidal one. On the central meridian nu' is 0, so every sinh factor is 0
        // and nu stays 0.
        double epsilon1 = hh1*Math.sin(2*epsilon_comma)*((MathUtil.exp(2*nu_comma) + MathUtil.exp(-2*nu_comma))/2);
        double epsilon2 = hh2*Math.sin(4*epsilon_comma)*((MathUtil.exp(4*nu_comma) + MathUtil.exp(-4*nu_comma))/2);
        double epsilon3 = hh3*Math.sin(6*epsilon_comma)*((MathUtil.exp(6*nu_comma) + MathUtil.exp(-6*nu_comma))/2);
        double epsilon4 = hh4*Math.sin(8*epsilon_comma)*((MathUtil.exp(8*nu_comma) + MathUtil.exp(-8*nu_comma))/2);
        double nu1 = hh1*Math.cos(2*epsilon_comma)*((MathUtil.exp(2*nu_comma) - MathUtil.exp(-2*nu_comma))/2);
        double nu2 = hh2*Math.cos(4*epsilon_comma)*((MathUtil.exp(4*nu_comma) - MathUtil.exp(-4*nu_comma))/2);
        double nu3 = hh3*Math.cos(6*epsilon_comma)*((MathUtil.exp(6*nu_comma) - MathUtil.exp(-6*nu_comma))/2);
        double nu4 = hh4*Math.cos(8*epsilon_comma)*((MathUtil.exp(8*nu_comma) - MathUtil.exp(-8*nu_comma))/2);
       
        double epsilon = epsilon_comma + (epsilon1+epsilon2+epsilon3+epsilon4);
        double nu = nu_comma + (nu1+nu2+nu3+nu4);               
       
        // Scales to metres and applies k0. Only the easting gets the 500000 offset, so the central
        // meridian maps to E = 500000 and the equator to N = 0.
        double N = A1 * epsilon * k0;
        double E = A1 * nu * k0 + E0;	
                        
        // The result is ordered {easting, northing}, the reverse of the {lat, lon} input order.
        double[] result = new double[2];
        result[0] = E;
        result[1] = N;

        return result;
    }    
    
    

    /**
     * Inverse of convertToTM35FIN: takes easting and northing in metres and returns {lat, lon} in
     * degrees on the same ellipsoid and meridian. It removes the false easting and scale,
     * subtracts the inverse series, and recovers the conformal latitude and longitude offset on
     * the sphere. It then iterates from isometric latitude back to geodetic latitude. Example: E =
     * 500000 and N = 0 give epsilon = nu = 0, beta = 0, l = 0, Q = 0 and Q_comma = 0, so the
     * result is {0, 27}.
     */
    public static double[] convertFromTM35FIN(double E, double N) {      
        
        double a = 6378137;
        double f = 0.003352810681182319;
        double lambda0 = 27 * rad;
        double E0 = 500000;
        double k0 = 0.9996;
     
        // h1..h4 are fixed inverse series coefficients; they differ from the forward hh values in
        // convertToTM35FIN.
        double h4 = 2.17e-13;
        double EPSLN = 1.0e-10;

        double h2 = 5.9058696e-08;
        double h3 = 1.67349e-13; 

        double e = Math.sqrt(2 * f - (f * f));      
        double n = f / (2 - f);

        double A1 = (a / (1 + n)) * (1 + n * n / 4 + MathUtil.pow(n, 4) / 64);

        
        double h1 = 0.000837732168164;

        
        // Dividing by A1·k0 undoes the final scaling of the forward projection, and subtracting E0
        // re-centres the easting on the central meridian.
        double epsilon = N / (A1 * k0);
        double nu = (E - E0) / (A1 * k0);

        double cosh2nu = (MathUtil.exp(2 * nu) + MathUtil.exp(-2 * nu)) / 2;
        double epsilon_1_comma = h1 * Math.sin(2 * epsilon) * cosh2nu;

        double cosh4nu = (MathUtil.exp(4 * nu) + MathUtil.exp(-4 * nu)) / 2;
        double epsilon_2_comma = h2 * Math.sin(4 * epsilon) * cosh4nu;

        double cosh6nu = (MathUtil.exp(6 * nu) + MathUtil.exp(-6 * nu)) / 2;
        double epsilon_3_comma = h3 * Math.sin(6 * epsilon) * cosh6nu;

        double cosh8nu = (MathUtil.exp(8 * nu) + MathUtil.exp(-8 * nu)) / 2;
        double epsilon_4_comma = h4 * Math.sin(8 * epsilon) * cosh8nu;

        double sinh2nu = (MathUtil.exp(2 * nu) - MathUtil.exp(-2 * nu)) / 2;
        double nu_1_comma = h1 * Math.cos(2 * epsilon) * sinh2nu;

        double sinh4nu = (MathUtil.exp(4 * nu) - MathUtil.exp(-4 * nu)) / 2;
        double nu_2_comma = h2 * Math.cos(4 * epsilon) * sinh4nu;

        double sinh6nu = (MathUtil.exp(6 * nu) - MathUtil.exp(-6 * nu)) / 2;
        double nu_3_comma = h3 * Math.cos(6 * epsilon) * sinh6nu;

        double sinh8nu = (MathUtil.exp(8 * nu) - MathUtil.exp(-8 * nu)) / 2;
        double nu_4_comma = h4 * Math.cos(8 * epsilon) * sinh8nu;

        // Subtracting the series gives the spherical transverse Mercator angles; each term has the
        // same form as in the forward direction but uses the inverse coefficients.
        double epsilon_comma = epsilon - (epsilon_1_comma + epsilon_2_comma + epsilon_3_comma + epsilon_4_comma);
        double nu_comma = nu - (nu_1_comma + nu_2_comma + nu_3_comma + nu_4_comma);

        double sech_nu_comma = 2 / (MathUtil.exp(nu_comma) + MathUtil.exp(-1 * nu_comma));
        double temp = sech_nu_comma * Math.sin(epsilon_comma);
        // beta = asin(sech nu' · sin epsilon') and l = asin(tanh nu' / cos beta) invert the
        // spherical projection.
        double beta = MathUtil.asin(temp);
        double tanh_nu_comma = (MathUtil.exp(nu_comma) - MathUtil.exp(-1 * nu_comma)) / (MathUtil.exp(nu_comma) + MathUtil.exp(-1 * nu_comma));
        temp = tanh_nu_comma / Math.cos(beta);
        double l = MathUtil.asin(temp);
        
        double tan_beta = Math.tan(beta);        
        // Q = asinh(tan beta) is the isometric latitude of the conformal latitude.
        double Q = MathUtil.log(tan_beta + Math.sqrt(MathUtil.pow(tan_beta, 2) + 1));
      
        double tanh_Q = (MathUtil.exp(Q) - MathUtil.exp(-1 * Q)) / (MathUtil.exp(Q) + MathUtil.exp(-1 * Q));
        temp = e * tanh_Q;
        double atanh_temp = 0.5 * MathUtil.log((1 + temp) / (1 - temp));
      
        // Geodetic isometric latitude satisfies Q' = Q + e·atanh(e·tanh Q'), with Q' on both
        // sides; this first estimate uses tanh Q, and the loop refines it.
        double Q_comma = Q + e * atanh_temp;

        // Fixed-point refinement with four passes (ind 0 through 3) and no convergence test; each
        // pass feeds the latest Q_comma back into the right-hand side. The update's slope is at
        // most e²/(1 − e²), so each pass shrinks the error by roughly that factor.
        for (int ind = 0; ind <= 3; ind++) {
            tanh_Q = (MathUtil.exp(Q_comma) - MathUtil.exp(-1 * Q_comma)) / (MathUtil.exp(Q_comma) + MathUtil.exp(-1 * Q_comma));
            temp = e * tanh_Q;
            atanh_temp = 0.5 * MathUtil.log((1 + temp) / (1 - temp));
            Q_comma = Q + e * atanh_temp;
        }

        double sinh_Q_comma = (MathUtil.exp(Q_comma) - MathUtil.exp(-1 * Q_comma)) / 2;
        // phi = atan(sinh Q') turns isometric latitude back into geodetic latitude.
        double phi = MathUtil.atan(sinh_Q_comma);

        // The longitude offset l is added back to the 27° central meridian.
        double lambda = lambda0 + l;

        // Multiplying by 1 / rad converts radians to degrees.
        double lat = phi * (1 / rad);
        double lon = lambda * (1 / rad);
	
        
        double[] result = new double[2];
        result[0] = lat;
        result[1] = lon;	  

        return result;      
    }


    /**
     * Converts a KKJ grid point to KKJ geographic {lat, lon} in degrees. Going by the code, lat is
     * the northing in metres and lon is the easting with the zone number as its first digit; for
     * example, 3500000.0 means zone 3 and easting 500000. The zone picks the central meridian: 1 →
     * 21°, 2 → 24°, 3 → 27°, 4 → 30°. The inverse series then runs as in convertFromTM35FIN, but
     * on the a = 6378388, f = 1/297 ellipsoid, with k0 = 1 and coefficients computed from n.
     */
    public static double[] KKJ_2d_to_KKJGeo(double lat, double lon) {

        double lambda0 = 0;
        // The zone is read from the first character of the easting's decimal text, so the easting
        // must be positive with the zone digit in front. A leading minus sign makes parseInt throw
        // NumberFormatException, and a digit outside 1..4 leaves lambda0 at 0.
        int zone = Integer.parseInt(String.valueOf(lon).substring(0, 1));

        switch (zone) {
            case 1:
                lambda0 = 21 * rad;
                break;
            case 2:
                lambda0 = 24 * rad;
                break;
            case 3:
                lambda0 = 27 * rad;
                break;
            case 4:
                lambda0 = 30 * rad;
                break;
        }

        // Drops the zone digit: "3500000.0" becomes "500000.0", which parses back to the plain
        // easting 500000.
        lon = Double.parseDouble(String.valueOf(lon).substring(1));

        double N = lat;
        double E = lon;

        double a = 6378388;
        // The cast applies to 1 before the division, so 1 / 297 is not integer division, which
        // would give 0.
        double f = (double) 1 / 297;        

        double E0 = 500000;
        // Scale factor 1, unlike TM35FIN's 0.9996; the false easting is still 500000.
        double k0 = 1;

        double e = Math.sqrt(2 * f - MathUtil.pow(f, 2));
        double n = f / (2 - f);

        double A1 = (a / (1 + n)) * (1 + MathUtil.pow(n, 2) / 4 + MathUtil.pow(n, 4) / 64);


        // Inverse series coefficients as polynomials in n; they play the role of the fixed h1..h4
        // in convertFromTM35FIN.
        double h1 = 1.0 / 2 * n - 2.0 / 3 * MathUtil.pow(n, 2) + 37.0 / 96 * MathUtil.pow(n, 3) + 1.0 / 360 * MathUtil.pow(n, 4);
        double h2 = 1.0 / 48 * MathUtil.pow(n, 2) - 1.0 / 15 * MathUtil.pow(n, 3) + 437.0 / 1440 * MathUtil.pow(n, 4);
        double h3 = 17.0 / 480 * MathUtil.pow(n, 3) - 37.0 / 840 * MathUtil.pow(n, 4);
        double h4 = 4397.0 / 161280 * MathUtil.pow(n, 4);

        double epsilon = N / (A1 * k0);
        double nu = (E - E0) / (A1 * k0);

        double cosh2nu = (MathUtil.exp(2 * nu) + MathUtil.exp(-2 * nu)) / 2;
        double epsilon_1_comma = h1 * Math.sin(2 * epsilon) * cosh2nu;

        double cosh4nu = (MathUtil.exp(4 * nu) + MathUtil.exp(-4 * nu)) / 2;
        double epsilon_2_comma = h2 * Math.sin(4 * epsilon) * cosh4nu;

        double cosh6nu = (MathUtil.exp(6 * nu) + MathUtil.exp(-6 * nu)) / 2;
        double epsilon_3_comma = h3 * Math.sin(6 * epsilon) * cosh6nu;

        double cosh8nu = (MathUtil.exp(8 * nu) + MathUtil.exp(-8 * nu)) / 2;
        double epsilon_4_comma = h4 * Math.sin(8 * epsilon) * cosh8nu;

        double sinh2nu = (MathUtil.exp(2 * nu) - MathUtil.exp(-2 * nu)) / 2;
        double nu_1_comma = h1 * Math.cos(2 * epsilon) * sinh2nu;

        double sinh4nu = (MathUtil.exp(4 * nu) - MathUtil.exp(-4 * nu)) / 2;
        double nu_2_comma = h2 * Math.cos(4 * epsilon) * sinh4nu;

        double sinh6nu = (MathUtil.exp(6 * nu) - MathUtil.exp(-6 * nu)) / 2;
        double nu_3_comma = h3 * Math.cos(6 * epsilon) * sinh6nu;

        double sinh8nu = (MathUtil.exp(8 * nu) - MathUtil.exp(-8 * nu)) / 2;
        double nu_4_comma = h4 * Math.cos(8 * epsilon) * sinh8nu;

        double epsilon_comma = epsilon - (epsilon_1_comma + epsilon_2_comma + epsilon_3_comma + epsilon_4_comma);
        double nu_comma = nu - (nu_1_comma + nu_2_comma + nu_3_comma + nu_4_comma);

        double sech_nu_comma = 2 / (MathUtil.exp(nu_comma) + MathUtil.exp(-1 * nu_comma));
        double temp = sech_nu_comma * Math.sin(epsilon_comma);
        double beta = MathUtil.asin(temp);

        double tanh_nu_comma = (MathUtil.exp(nu_comma) - MathUtil.exp(-1 * nu_comma)) / (MathUtil.exp(nu_comma) + MathUtil.exp(-1 * nu_comma));
        temp = tanh_nu_comma / Math.cos(beta);
        double l = MathUtil.asin(temp);

        double tan_beta = Math.tan(beta);
        double Q = MathUtil.log(tan_beta + Math.sqrt(MathUtil.pow(tan_beta, 2) + 1));

        double tanh_Q = (MathUtil.exp(Q) - MathUtil.exp(-1 * Q)) / (MathUtil.exp(Q) + MathUtil.exp(-1 * Q));
        temp = e * tanh_Q;
        double atanh_temp = 0.5 * MathUtil.log((1 + temp) / (1 - temp));

        double Q_comma = Q + e * atanh_temp;

        // Three refinement passes here, one fewer than in convertFromTM35FIN.
        for (int ind = 0; ind < 3; ind++) {
            tanh_Q = (MathUtil.exp(Q_comma) - MathUtil.exp(-1 * Q_comma)) / (MathUtil.exp(Q_comma) + MathUtil.exp(-1 * Q_comma));
            temp = e * tanh_Q;
            atanh_temp = 0.5 * MathUtil.log((1 + temp) / (1 - temp));
            Q_comma = Q + e * atanh_temp;
        }

        double sinh_Q_comma = (MathUtil.exp(Q_comma) - MathUtil.exp(-1 * Q_comma)) / 2;
        double phi = MathUtil.atan(sinh_Q_comma);

        // Adds back the zone's central meridian; if the zone was not 1..4, the longitude is just
        // l.
        double lambda = lambda0 + l;


        lat = phi * (1 / rad);
        lon = lambda * (1 / rad);

      
        double[] return_array = new double[2];
        return_array[0] = lat;
        return_array[1] = lon;
      
        return return_array;
    }

    /**
     * Converts KKJ geographic latitude and longitude in degrees, plus a height, into Earth-centred
     * Cartesian {X, Y, Z} in metres on the a = 6378388, f = 1/297 ellipsoid. N is the
     * prime-vertical radius a / sqrt(1 − e²·sin² phi). Example: lat 0, lon 0 and alt 0 give N = a,
     * so the result is {6378388, 0, 0}.
     */
    public static double[] KKJ_to_3D(double lat, double lon, double alt) {

        double[] return_arr = new double[3];

        double a = 6378388;

        double f = (double) 1 / 297;

        double e = Math.sqrt(2 * f - MathUtil.pow(f, 2));

        double phi = lat * rad;
        double lambda = lon * rad;
        double h = alt;

        double X, Y, Z;
        double temp = 1 - MathUtil.pow(e, 2) * (Math.sin(phi) * Math.sin(phi));
        double N = a * (1 / Math.sqrt(temp));

        X = (N + h) * Math.cos(phi) * Math.cos(lambda);
        Y = (N + h) * Math.cos(phi) * Math.sin(lambda);
        // Z uses N·(1 − e²) because the ellipsoid is flattened towards the poles; at lat 90 this
        // gives Z = a·sqrt(1 − e²) plus the height.
        temp = ((N * (1 - MathUtil.pow(e, 2))));
        Z = (temp + h) * Math.sin(phi);

        return_arr[0] = X;
        return_arr[1] = Y;
        return_arr[2] = Z;

        return return_arr;
    }

    /**
     * Seven-parameter similarity transform from KKJ Cartesian to WGS84 Cartesian coordinates: a
     * small-angle rotation, then scaling by (1 + m), then the DX, DY, DZ shift in metres. The
     * rotations are given in arc seconds and converted to radians with arc_sec.
     */
    public static double[] KKJ3d_to_Wgs843d(double X1, double Y1, double Z1) {

        double X2;
        double Y2;
        double Z2;
      
        // One arc second in radians, rad / 3600.
        double arc_sec = rad / 3600;

        double DX = -96.0617;
        double DY = -82.4278;
        double DZ = -121.7535;


        double m = 1.4964E-6;

        double rx = -4.80107 * arc_sec;
        double ry = -0.34543 * arc_sec;
        double rz = 1.37646 * arc_sec;

        // Linearised rotation: for angles of a few arc seconds, sin ≈ angle and cos ≈ 1, so each
        // output coordinate mixes in the other two axes multiplied by rz, ry or rx.
        double tX1 = X1 + rz * Y1 + -1 * ry * Z1;
        double tY1 = -1 * rz * X1 + Y1 + rx * Z1;
        double tZ1 = ry * X1 + -1 * rx * Y1 + Z1;

        // m is a scale change in parts, so 1 + m multiplies lengths; m = 1.4964e-6 stretches 1000
        // km by about 1.5 m.
        tX1 = (1 + m) * tX1;
        tY1 = (1 + m) * tY1;
        tZ1 = (1 + m) * tZ1;

        // The translation comes last, after rotation and scaling; changing this order changes the
        // result slightly.
        X2 = DX + tX1;
        Y2 = DY + tY1;
        Z2 = DZ + tZ1;
      
        double[] return_arr = new double[3];

        return_arr[0] = X2;
        return_arr[1] = Y2;
        return_arr[2] = Z2;

        return return_arr;
    }

    /**
     * Converts Earth-centred Cartesian coordinates to geographic {lat, lon} in degrees on the a =
     * 6378137 ellipsoid. Latitude is refined in three passes; the height h is computed to refine
     * latitude but is not returned.
     */
    public static double[] Wgs843d_to_Wgs84Geo(double X, double Y, double Z) {


        double a = 6378137;

        double f = 0.003352810681182319;

        double e = Math.sqrt(2 * f - MathUtil.pow(f, 2));

        // Longitude comes directly from the ratio Y / X and needs no iteration.
        double lambda = MathUtil.atan(Y / X);
        // The starting latitude treats the point as lying on the surface: tan phi = Z / ((1 −
        // e²)·p), where p = sqrt(X² + Y²) is the distance from the polar axis.
        double temp = (1 - MathUtil.pow(e, 2)) * Math.sqrt((MathUtil.pow(X, 2) + MathUtil.pow(Y, 2)));
      
        double phi = MathUtil.atan(Z / temp), phi_0 = phi, h = 0, N;
      
        double lon, lat;
      
        // Three fixed passes with no convergence test.
        for (int i = 0;i < 3;i++) {

            double temp1 = (1 - MathUtil.pow(e, 2) * (Math.sin(phi) * Math.sin(phi)));
            N = a * (1 / Math.sqrt(temp1));

            // Below about 45° (0.7854 rad, close to π/4) the height comes from p / cos phi, and
            // elsewhere from Z / sin phi, so the divisor stays away from zero. The choice is made
            // once from the starting latitude phi_0 and kept for every pass.
            if (Math.abs(phi_0) < 0.7854) {
                h = (Math.sqrt(MathUtil.pow(X, 2) + MathUtil.pow(Y, 2))) / Math.cos(phi) - N;
            } else {
                h = ((Z / Math.sin(phi)) - (1 - MathUtil.pow(e, 2)) * N);
            }

            double temp2 = Z / Math.sqrt(MathUtil.pow(X, 2) + MathUtil.pow(Y, 2));
            double temp3 = (1 - MathUtil.pow(e, 2) * N / (N + h));
            // Refined latitude from tan phi = (Z / p) / (1 − e²·N / (N + h)); with h = 0 this
            // reduces to the starting formula.
            phi = MathUtil.atan(temp2 * (1 / temp3));
        }
      
        lat = phi / rad;
        lon = lambda / rad;

        double[] return_arr = new double[2];

        return_arr[0] = lat;
        return_arr[1] = lon;

        return return_arr;
    }

    /**
     * Chains KKJ grid → KKJ geographic → KKJ Cartesian → WGS84 Cartesian → WGS84 geographic and
     * returns {lat, lon} in degrees. The arguments are swapped in the first call, so the first
     * argument must be the zone-prefixed easting and the second the northing. That is the same {E,
     * N} order convertToKKJ2D returns. alt is the height used in the Cartesian step.
     */
    public static double[] convertFromKKJ2D(double lat, double lon, double alt) {
        // These initial arrays are replaced by each call's return value.
        double[] temp_arr2 = new double[2];
        double[] temp_arr3 = new double[3];

        temp_arr2 = KKJ_2d_to_KKJGeo(lon, lat);
        temp_arr3 = KKJ_to_3D(temp_arr2[0], temp_arr2[1], alt);
        temp_arr3 = KKJ3d_to_Wgs843d(temp_arr3[0], temp_arr3[1], temp_arr3[2]);
        return Wgs843d_to_Wgs84Geo(temp_arr3[0], temp_arr3[1], temp_arr3[2]);
    }

    /**
     * Same geographic-to-Cartesian formula as KKJ_to_3D, but on the a = 6378137 ellipsoid; input
     * is in degrees and metres, output is {X, Y, Z} in metres.
     */
    public static double[] Wgs_to_3D(double lat, double lon, double alt) {

        double[] return_arr = new double[3];

        double a = 6378137;

        double f = 0.003352810681182319;

        double e = Math.sqrt(2 * f - MathUtil.pow(f, 2));

        double phi = lat * rad;
        double lambda = lon * rad;
        double h = alt;

        double X, Y, Z;
        double temp = 1 - MathUtil.pow(e, 2) * (Math.sin(phi) * Math.sin(phi));
        double N = a * (1 / Math.sqrt(temp));

        X = (N + h) * Math.cos(phi) * Math.cos(lambda);
        Y = (N + h) * Math.cos(phi) * Math.sin(lambda);
        temp = ((N * (1 - MathUtil.pow(e, 2))));
        Z = (temp + h) * Math.sin(phi);

        return_arr[0] = X;
        return_arr[1] = Y;
        return_arr[2] = Z;

        return return_arr;
    }

    /**
     * Reverse direction of KKJ3d_to_Wgs843d, with the same rotate, scale, shift order. Its
     * parameters are close to the negatives of the ones there, so converting out and back lands
     * close to the starting point.
     */
    public static double[] Wgs843d_to_KKJ3d(double X1, double Y1, double Z1) {

        double X2;
        double Y2;
        double Z2;


        double arc_sec = rad / 3600;

        double DX = 96.061;
        double DY = 82.4298;
        double DZ = 121.7485;


        // A negative m shrinks lengths by about 1.5 m per 1000 km.
        double m = -1.49651E-6;

        double rx = 4.80109 * arc_sec;
        double ry = 0.34546 * arc_sec;
        double rz = -1.37645 * arc_sec;

        double tX1 = X1 + rz * Y1 + -1 * ry * Z1;
        double tY1 = -1 * rz * X1 + Y1 + rx * Z1;
        double tZ1 = ry * X1 + -1 * rx * Y1 + Z1;

        tX1 = (1 + m) * tX1;
        tY1 = (1 + m) * tY1;
        tZ1 = (1 + m) * tZ1;

        X2 = DX + tX1;
        Y2 = DY + tY1;
        Z2 = DZ + tZ1;
      
        double[] return_arr = new double[3];

        return_arr[0] = X2;
        return_arr[1] = Y2;
        return_arr[2] = Z2;

        return return_arr;
    }

    /**
     * Cartesian to geographic on the a = 6378388, f = 1/297 ellipsoid, with the same three-pass
     * iteration as Wgs843d_to_Wgs84Geo. Unlike that method, it returns {lat, lon} in radians,
     * which is what KKJGeo_to_KKJ2d and KKJGeo_to_YKJ2d expect.
     */
    public static double[] KKJ3d_to_KKJGeo(double X, double Y, double Z) {


        double a = 6378388;        
        double f = (double) 1 / 297;

        double e = Math.sqrt(2 * f - MathUtil.pow(f, 2));


        double lambda = MathUtil.atan(Y / X);
        double temp = (1 - e * e) * Math.sqrt((X * X + Y * Y));

        double phi = MathUtil.atan(Z / temp), phi_0 = phi, h = 0, N;

        double lon, lat;

        for (int i = 0;i < 3;i++) {

            double temp1 = (1 - e * e * (Math.sin(phi) * Math.sin(phi)));
            N = a * (1 / Math.sqrt(temp1));

            if (Math.abs(phi_0) < 0.7854) {
                h = (Math.sqrt((X * X + Y * Y))) / Math.cos(phi) - N;
            } else {
                h = ((Z / Math.sin(phi)) - (1 - e * e) * N);
            }

            double temp2 = Z / Math.sqrt((X * X + Y * Y));
            double temp3 = (1 - e * e * N / (N + h));
            phi = MathUtil.atan(temp2 * (1 / temp3));
        }

        // No conversion to degrees here; the values stay in radians for the projection step.
        lat =
                phi;
        lon =
                lambda;

        double[] return_arr = new double[2];

        return_arr[0] = lat;
        return_arr[1] = lon;

        return return_arr;
    }

    /**
     * Projects KKJ geographic latitude and longitude, both in radians, onto the KKJ grid and
     * returns {E, N} in metres, with the zone digit placed in front of E. The forward series
     * follows convertToTM35FIN, but with k0 = 1, the a = 6378388, f = 1/297 ellipsoid and
     * coefficients hh1..hh4 computed from n.
     */
    public static double[] KKJGeo_to_KKJ2d(double phi, double lambda) {

        double lambda0 = 0;

        String zone = "";

        // The limits 0.39269908169872, 0.44505895925855 and 0.49741883681838 rad are 22.5°, 25.5°
        // and 28.5°, halfway between the central meridians 21°, 24°, 27° and 30°. The ranges do
        // not overlap, so the later plain ifs never override an earlier branch. Example: lambda =
        // 0.47 rad (about 26.9°) gives zone 3 and lambda0 = 27°.
        if (lambda <= 0.39269908169872) {
            zone = "1";
            lambda0 = 21 * rad;
        } else if (lambda > 0.39269908169872 && lambda <= 0.44505895925855) {
            zone = "2";
            lambda0 = 24 * rad;
        }
        if (lambda > 0.44505895925855 && lambda <= 0.49741883681838) {
            zone = "3";
            lambda0 = 27 * rad;
        }
        if (lambda > 0.49741883681838) {
            zone = "4";
            lambda0 = 30 * rad;
        }

        double a = 6378388;
        double f = (double) 1 / 297;

        double E0 = 500000;

        double k0 = 1;

        double e = Math.sqrt(2 * f - MathUtil.pow(f, 2));
      
        double n = f / (2 - f);

        double A1 = (a / (1 + n)) * (1 + MathUtil.pow(n, 2) / 4 + MathUtil.pow(n, 4) / 64);
      
        // Forward series coefficients in powers of n; the inverse direction in KKJ_2d_to_KKJGeo
        // uses different fractions.
        double hh1 = 1.0 / 2 * n - 2.0 / 3 * MathUtil.pow(n, 2) + 5.0 / 16 * MathUtil.pow(n, 3) + 41.0 / 180 * MathUtil.pow(n, 4);
      
        double hh2 = 13.0 / 48 * MathUtil.pow(n, 2) - 3.0 / 5 * MathUtil.pow(n, 3) + 557.0 / 1440 * MathUtil.pow(n, 4);

        double hh3 = 61.0 / 240 * MathUtil.pow(n, 3) - 103.0 / 140 * MathUtil.pow(n, 4);

        double hh4 = 49561.0 / 161280 * MathUtil.pow(n, 4);

        double tan_phi = Math.tan(phi);
        double sin_phi = Math.sin(phi);

        double e_sin_phi = e * sin_phi;


        double Q1 = MathUtil.log(tan_phi + Math.sqrt(MathUtil.pow(tan_phi, 2) + 1));
        double temp = (1 + e_sin_phi) / (1 - e_sin_phi);
      
        double Q2 = 0.5 * MathUtil.log(temp);
      
        double Q = Q1 - e * Q2;

        double l = lambda - lambda0;

        double sinh_Q = (MathUtil.exp(Q) - MathUtil.exp(-Q)) / 2;
      
        double beta = MathUtil.atan(sinh_Q);
      
        temp = Math.cos(beta) * Math.sin(l);
      
        double temp2 = (1 + temp) / (1 - temp);
        double nu_comma = 0.5 * MathUtil.log(temp2);
      
        double sech_nu_comma = 2 / (MathUtil.exp(nu_comma) + MathUtil.exp(-nu_comma));
        temp = Math.sin(beta) / sech_nu_comma;

        double epsilon_comma = MathUtil.asin(temp);
      
        double epsilon1 = hh1 * Math.sin(2 * epsilon_comma) * ((MathUtil.exp(2 * nu_comma) + MathUtil.exp(-2 * nu_comma)) / 2);
        double epsilon2 = hh2 * Math.sin(4 * epsilon_comma) * ((MathUtil.exp(4 * nu_comma) + MathUtil.exp(-4 * nu_comma)) / 2);
      
        double epsilon3 = hh3 * Math.sin(6 * epsilon_comma) * ((MathUtil.exp(6 * nu_comma) + MathUtil.exp(-6 * nu_comma)) / 2);
        double epsilon4 = hh4 * Math.sin(8 * epsilon_comma) * ((MathUtil.exp(8 * nu_comma) + MathUtil.exp(-8 * nu_comma)) / 2);
      
        double nu1 = hh1 * Math.cos(2 * epsilon_comma) * ((MathUtil.exp(2 * nu_comma) - MathUtil.exp(-2 * nu_comma)) / 2);
        double nu2 = hh2 * Math.cos(4 * epsilon_comma) * ((MathUtil.exp(4 * nu_comma) - MathUtil.exp(-4 * nu_comma)) / 2);
      
        double nu3 = hh3 * Math.cos(6 * epsilon_comma) * ((MathUtil.exp(6 * nu_comma) - MathUtil.exp(-6 * nu_comma)) / 2);
        double nu4 = hh4 * Math.cos(8 * epsilon_comma) * ((MathUtil.exp(8 * nu_comma) - MathUtil.exp(-8 * nu_comma)) / 2);
      
        double epsilon = epsilon_comma + (epsilon1 + epsilon2 + epsilon3 + epsilon4);
        double nu = nu_comma + (nu1 + nu2 + nu3 + nu4);

        // With k0 = 1 there is no scale reduction; only E gets the 500000 offset.
        double N = A1 * epsilon * k0;
        double E = A1 * nu * k0 + E0;

        // Prefixes the zone digit by string concatenation: zone "3" and E = 500000.0 give
        // "3500000.0", which parses to 3500000.0. KKJ_2d_to_KKJGeo splits this form apart again.
        E = Double.parseDouble(zone + E);
      
        double[] return_array = new double[2];

        return_array[0] = E;
        return_array[1] = N;
      
        return return_array;
    }

    /**
     * Chains WGS84 geographic (degrees, height in metres) → WGS84 Cartesian → KKJ Cartesian → KKJ
     * geographic in radians → KKJ grid, returning {zone-prefixed E, N}. The height only affects
     * the Cartesian steps and is dropped when converting back to latitude and longitude.
     */
    public static double[] convertToKKJ2D(double lat, double lon, double alt) {

        double[] temp_arr2 = new double[2];
        double[] temp_arr3 = new double[3];
	
        temp_arr3 = Wgs_to_3D(lat, lon, alt);
        temp_arr3 = Wgs843d_to_KKJ3d(temp_arr3[0], temp_arr3[1], temp_arr3[2]);
        temp_arr2 = KKJ3d_to_KKJGeo(temp_arr3[0], temp_arr3[1], temp_arr3[2]);
      
        return KKJGeo_to_KKJ2d(temp_arr2[0], temp_arr2[1]);
    }

    /**
     * Same projection as KKJGeo_to_KKJ2d, but zone 3 and the 27° central meridian are fixed for
     * every longitude. E therefore always starts with the digit 3, and points far from 27° get
     * eastings far from 500000.
     */
    public static double[] KKJGeo_to_YKJ2d(double phi, double lambda) {

        double lambda0 = 0;
        String zone = "";
        lambda0 = 27 * rad;
        zone = "3";

        double a = 6378388;
        double f = (double) 1 / 297;

        double E0 = 500000;

        double k0 = 1;


        double e = Math.sqrt(2 * f - MathUtil.pow(f, 2));
      
        double n = f / (2 - f);

        double A1 = (a / (1 + n)) * (1 + MathUtil.pow(n, 2) / 4 + MathUtil.pow(n, 4) / 64);
      
        double hh1 = 1.0 / 2 * n - 2.0 / 3 * MathUtil.pow(n, 2) + 5.0 / 16 * MathUtil.pow(n, 3) + 41.0 / 180 * MathUtil.pow(n, 4);
      
        double hh2 = 13.0 / 48 * MathUtil.pow(n, 2) - 3.0 / 5 * MathUtil.pow(n, 3) + 557.0 / 1440 * MathUtil.pow(n, 4);

        double hh3 = 61.0 / 240 * MathUtil.pow(n, 3) - 103.0 / 140 * MathUtil.pow(n, 4);

        double hh4 = 49561.0 / 161280 * MathUtil.pow(n, 4);

        double tan_phi = Math.tan(phi);
        double sin_phi = Math.sin(phi);

        double e_sin_phi = e * sin_phi;


        double Q1 = MathUtil.log(tan_phi + Math.sqrt(MathUtil.pow(tan_phi, 2) + 1));
        double temp = (1 + e_sin_phi) / (1 - e_sin_phi);
      
        double Q2 = 0.5 * MathUtil.log(temp);
      
        double Q = Q1 - e * Q2;

        double l = lambda - lambda0;

        double sinh_Q = (MathUtil.exp(Q) - MathUtil.exp(-Q)) / 2;
      
        double beta = MathUtil.atan(sinh_Q);
      
        temp = Math.cos(beta) * Math.sin(l);
      
        double temp2 = (1 + temp) / (1 - temp);
        double nu_comma = 0.5 * MathUtil.log(temp2);
      
        double sech_nu_comma = 2 / (MathUtil.exp(nu_comma) + MathUtil.exp(-nu_comma));
        temp = Math.sin(beta) / sech_nu_comma;

        double epsilon_comma = MathUtil.asin(temp);
      
        double epsilon1 = hh1 * Math.sin(2 * epsilon_comma) * ((MathUtil.exp(2 * nu_comma) + MathUtil.exp(-2 * nu_comma)) / 2);
        double epsilon2 = hh2 * Math.sin(4 * epsilon_comma) * ((MathUtil.exp(4 * nu_comma) + MathUtil.exp(-4 * nu_comma)) / 2);
      
        double epsilon3 = hh3 * Math.sin(6 * epsilon_comma) * ((MathUtil.exp(6 * nu_comma) + MathUtil.exp(-6 * nu_comma)) / 2);
        double epsilon4 = hh4 * Math.sin(8 * epsilon_comma) * ((MathUtil.exp(8 * nu_comma) + MathUtil.exp(-8 * nu_comma)) / 2);
      
        double nu1 = hh1 * Math.cos(2 * epsilon_comma) * ((MathUtil.exp(2 * nu_comma) - MathUtil.exp(-2 * nu_comma)) / 2);
        double nu2 = hh2 * Math.cos(4 * epsilon_comma) * ((MathUtil.exp(4 * nu_comma) - MathUtil.exp(-4 * nu_comma)) / 2);
      
        double nu3 = hh3 * Math.cos(6 * epsilon_comma) * ((MathUtil.exp(6 * nu_comma) - MathUtil.exp(-6 * nu_comma)) / 2);
        double nu4 = hh4 * Math.cos(8 * epsilon_comma) * ((MathUtil.exp(8 * nu_comma) - MathUtil.exp(-8 * nu_comma)) / 2);
      
        double epsilon = epsilon_comma + (epsilon1 + epsilon2 + epsilon3 + epsilon4);
        double nu = nu_comma + (nu1 + nu2 + nu3 + nu4);

        double N = A1 * epsilon * k0;
        double E = A1 * nu * k0 + E0;

        // The zone is always "3"; for example, E = 612345.6 becomes 3612345.6.
        E = Double.parseDouble(zone + E);
      
        double[] return_array = new double[2];

        return_array[0] = E;
        return_array[1] = N;
      
        return return_array;
    }

    /**
     * Same chain as convertToKKJ2D, ending in the fixed zone 3 projection.
     */
    public static double[] convertToYKJ2D(double lat, double lon, double alt) {

        double[] temp_arr2 = new double[2];
        double[] temp_arr3 = new double[3];
      
        temp_arr3 = Wgs_to_3D(lat, lon, alt);
        temp_arr3 = Wgs843d_to_KKJ3d(temp_arr3[0], temp_arr3[1], temp_arr3[2]);
        temp_arr2 = KKJ3d_to_KKJGeo(temp_arr3[0], temp_arr3[1], temp_arr3[2]);
          
        return KKJGeo_to_YKJ2d(temp_arr2[0], temp_arr2[1]);
    }

    /**
     * Same chain as convertFromKKJ2D, but starting with KKJ_2d_to_YKJGeo; again the first argument
     * is the prefixed easting and the second the northing.
     */
    public static double[] convertFromYKJ2D(double lat, double lon, double alt) {
      
        double[] temp_arr2 = new double[2];
        double[] temp_arr3 = new double[3];



        temp_arr2 = KKJ_2d_to_YKJGeo(lon, lat);
        temp_arr3 = KKJ_to_3D(temp_arr2[0], temp_arr2[1], alt);
        temp_arr3 = KKJ3d_to_Wgs843d(temp_arr3[0], temp_arr3[1], temp_arr3[2]);
        return Wgs843d_to_Wgs84Geo(temp_arr3[0], temp_arr3[1], temp_arr3[2]);
    }

    /**
     * Inverse of KKJGeo_to_YKJ2d: like KKJ_2d_to_KKJGeo, but it always uses the 27° meridian. It
     * drops the first character of the easting without reading it, so any leading digit is treated
     * as zone 3.
     */
    public static double[] KKJ_2d_to_YKJGeo(double lat, double lon) {

        double lambda0 = 0;
        int zone = 3;
		
        lambda0 = 27 * rad;

        // The easting must carry a one-character prefix, because the first character is discarded:
        // 3500000.0 becomes 500000.0.
        lon = Double.parseDouble(String.valueOf(lon).substring(1));

        double N = lat;
        double E = lon;

        double a = 6378388;
        double f = (double) 1 / 297;        

        double E0 = 500000;
        double k0 = 1;

        double e = Math.sqrt(2 * f - MathUtil.pow(f, 2));
        double n = f / (2 - f);

        double A1 = (a / (1 + n)) * (1 + MathUtil.pow(n, 2) / 4 + MathUtil.pow(n, 4) / 64);


        double h1 = 1.0 / 2 * n - 2.0 / 3 * MathUtil.pow(n, 2) + 37.0 / 96 * MathUtil.pow(n, 3) + 1.0 / 360 * MathUtil.pow(n, 4);
        double h2 = 1.0 / 48 * MathUtil.pow(n, 2) - 1.0 / 15 * MathUtil.pow(n, 3) + 437.0 / 1440 * MathUtil.pow(n, 4);
        double h3 = 17.0 / 480 * MathUtil.pow(n, 3) - 37.0 / 840 * MathUtil.pow(n, 4);
        double h4 = 4397.0 / 161280 * MathUtil.pow(n, 4);

        double epsilon = N / (A1 * k0);
        double nu = (E - E0) / (A1 * k0);

        double cosh2nu = (MathUtil.exp(2 * nu) + MathUtil.exp(-2 * nu)) / 2;
        double epsilon_1_comma = h1 * Math.sin(2 * epsilon) * cosh2nu;

        double cosh4nu = (MathUtil.exp(4 * nu) + MathUtil.exp(-4 * nu)) / 2;
        double epsilon_2_comma = h2 * Math.sin(4 * epsilon) * cosh4nu;

        double cosh6nu = (MathUtil.exp(6 * nu) + MathUtil.exp(-6 * nu)) / 2;
        double epsilon_3_comma = h3 * Math.sin(6 * epsilon) * cosh6nu;

        double cosh8nu = (MathUtil.exp(8 * nu) + MathUtil.exp(-8 * nu)) / 2;
        double epsilon_4_comma = h4 * Math.sin(8 * epsilon) * cosh8nu;

        double sinh2nu = (MathUtil.exp(2 * nu) - MathUtil.exp(-2 * nu)) / 2;
        double nu_1_comma = h1 * Math.cos(2 * epsilon) * sinh2nu;

        double sinh4nu = (MathUtil.exp(4 * nu) - MathUtil.exp(-4 * nu)) / 2;
        double nu_2_comma = h2 * Math.cos(4 * epsilon) * sinh4nu;

        double sinh6nu = (MathUtil.exp(6 * nu) - MathUtil.exp(-6 * nu)) / 2;
        double nu_3_comma = h3 * Math.cos(6 * epsilon) * sinh6nu;

        double sinh8nu = (MathUtil.exp(8 * nu) - MathUtil.exp(-8 * nu)) / 2;
        double nu_4_comma = h4 * Math.cos(8 * epsilon) * sinh8nu;

        double epsilon_comma = epsilon - (epsilon_1_comma + epsilon_2_comma + epsilon_3_comma + epsilon_4_comma);
        double nu_comma = nu - (nu_1_comma + nu_2_comma + nu_3_comma + nu_4_comma);

        double sech_nu_comma = 2 / (MathUtil.exp(nu_comma) + MathUtil.exp(-1 * nu_comma));
        double temp = sech_nu_comma * Math.sin(epsilon_comma);
        double beta = MathUtil.asin(temp);

        double tanh_nu_comma = (MathUtil.exp(nu_comma) - MathUtil.exp(-1 * nu_comma)) / (MathUtil.exp(nu_comma) + MathUtil.exp(-1 * nu_comma));
        temp = tanh_nu_comma / Math.cos(beta);
        double l = MathUtil.asin(temp);

        double tan_beta = Math.tan(beta);
        double Q = MathUtil.log(tan_beta + Math.sqrt(MathUtil.pow(tan_beta, 2) + 1));

        double tanh_Q = (MathUtil.exp(Q) - MathUtil.exp(-1 * Q)) / (MathUtil.exp(Q) + MathUtil.exp(-1 * Q));
        temp = e * tanh_Q;
        double atanh_temp = 0.5 * MathUtil.log((1 + temp) / (1 - temp));

        double Q_comma = Q + e * atanh_temp;

        // Three passes, as in KKJ_2d_to_KKJGeo.
        for (int ind = 0; ind < 3; ind++) {
            tanh_Q = (MathUtil.exp(Q_comma) - MathUtil.exp(-1 * Q_comma)) / (MathUtil.exp(Q_comma) + MathUtil.exp(-1 * Q_comma));
            temp = e * tanh_Q;
            atanh_temp = 0.5 * MathUtil.log((1 + temp) / (1 - temp));
            Q_comma = Q + e * atanh_temp;
        }

        double sinh_Q_comma = (MathUtil.exp(Q_comma) - MathUtil.exp(-1 * Q_comma)) / 2;
        double phi = MathUtil.atan(sinh_Q_comma);

        // Longitude is measured from the fixed 27° meridian.
        double lambda = lambda0 + l;


        lat = phi * (1 / rad);
        lon = lambda * (1 / rad);

      
        double[] return_array = new double[2];
        return_array[0] = lat;
        return_array[1] = lon;
      
        return return_array;
    }
}
