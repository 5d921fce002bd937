**************************************************************************
*
*  purpose             : Capacities, demands and transport costs
*
**************************************************************************
Parameters
   a(i)  capacity of plant i in cases
         / seattle 350, san-diego 600 /
   b(j)  demand at market j in cases
         / new-york 325, chicago 300, topeka 275 / ;

Table d(i,j)  distance in thousands of miles
              new-york   chicago   topeka
   seattle       2.5       1.7      1.8
   san-diego     2.5       1.8      1.4 ;

Scalar f  freight in dollars per case per thousand miles  / 90 / ;

Parameter c(i,j)  transport cost in thousands of dollars per case ;

c(i,j) = f * d(i,j) / 1000 ;
