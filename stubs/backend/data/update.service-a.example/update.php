{
 "rtCode": 0
}
