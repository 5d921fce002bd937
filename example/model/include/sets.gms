**************************************************************************
*
*  purpose             : Sets of the transport model
*
**************************************************************************
Sets
   i   canning plants   / seattle, san-diego /
   j   markets          / new-york, chicago, topeka / ;
