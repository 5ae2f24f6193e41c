{
 "adSwitch": 1
}
